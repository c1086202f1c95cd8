package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

//----------------------------------------------------------------
// Command Signature: NewInstance (* ArrayType Command Set *)
// Command: 1
// creates a new array object of this type with the given length.
//   Reply: (BaseMetadata)TaggedObjectID newArray;
public class ArrayNewInstanceRequestManager extends RequestManager {

    public ArrayNewInstanceRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    //message format: |id|flags|CS |CMD | arrayType | length
    public void manageRequest(int id, int cmdLen,  byte[][] inData) {

        byte[] buf=inData[EventAndRequestState.DATA_BUFFER_IDX];
        int off=0;

        arrayTypeID    = BitManipulation.getInt(buf,off,true);off+=4;// the array type to create
        arrayTypeID = arrayTypeID-1;
        arrayLength    = BitManipulation.getInt(buf,off,true);off+=4;

        Reply reply =  new Reply(inData,id);

        int newObjectID = EventAndRequestState.newArray(arrayTypeID,arrayLength);

        switch(newObjectID){
            case -2:
            case -1:
                reply.setError((short) 508);break;
            default: // no problem
        }

        reply.putByte((byte) 91);// array tag '['
        reply.putInt(newObjectID);

        reply.send();
    }

    public  String toString() {
        return super.toString();
    }
    public int arrayTypeID;
    public int arrayLength;
}
