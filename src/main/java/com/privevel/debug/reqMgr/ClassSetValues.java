package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

//Command Signature: SetValues (* ClassType Command Set *)
//Reply: void ;
// Reply Data: no error data
public class ClassSetValues extends RequestManager implements MiscSizes,Misc {

public ClassSetValues(RequestMediator mediator) {
    super(mediator);
}

// << Request format  >> |id|flags|CS|CMD|(BaseMetadata)int typeID;int valueCount;valueCount * (fieldID, value)
// no useful return value defined in the protocol
public void manageRequest(int id, int cmdLen,  byte[][] inData) {

    byte[] buf=inData[EventAndRequestState.DATA_BUFFER_IDX];
    int off=0;

    //---------------------------------------------------------------------
    typeID=BitManipulation.getInt(buf, off, true);off+=4;
    typeID-=1;
    int noFields=BitManipulation.getInt(buf, off, true);off+=4;


    int error=0;
    for(int i=0; i<noFields; i++) {

        int fieldIndex=BitManipulation.getInt(buf, off+4, true);off+=8;//type id: don't need it ...
        long value=(long)BitManipulation.getInt(buf, off, true)<<32;
        value|=((long)BitManipulation.getInt(buf, off+4, true)&0xffffffffL);off+=8;

        error=EventAndRequestState.setFieldValue(0, typeID, fieldIndex, value);

        if(error<0)break;
    }
    Reply reply =  new Reply(inData,id);

    switch (error) {
        case -1:
        case -3:
            reply.setError((short) 25);break;
        case -2:
            reply.setError(ERROR_INVALID_OBJECT);break;
        case -4:
            reply.setError((short) 25);break;
    }
    reply.setOffset(off);
    reply.send();
}

public  String toString() {
    return super.toString();
}

private int typeID;
}
