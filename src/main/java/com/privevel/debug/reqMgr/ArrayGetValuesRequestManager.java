package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;
import jdwp.Value;

// remote request to read a range of values of one array object
// Request: (Basemetadata)arrayID;int firstIndex;int length;
// the return message has the following format:
// (BaseMetadata)byte tag; int count; values...
public class ArrayGetValuesRequestManager extends RequestManager implements Misc,MiscSizes {

    public ArrayGetValuesRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    //message format: |id|flags|CS|CMD| arrayID-->objectID | firstIndex | length
    public void manageRequest(int id, int cmdLen,  byte[][] inData) {

        byte[] buf=inData[EventAndRequestState.DATA_BUFFER_IDX];
        int off=0;

        int arrayID    = BitManipulation.getInt(buf,off,true);off+=4;
        int firstIndex = BitManipulation.getInt(buf,off,true);off+=4; // index of arrays first element
        int length     = BitManipulation.getInt(buf,off,true);off+=4;

        int arrayLength = EventAndRequestState.getArrayLength(arrayID);
        int[] values;
        int resLength;
        if(arrayLength>=0 && (length<0 || length>arrayLength)){
            values = new int[2];
            resLength = -1;
        }else{
            int count = arrayLength<0 ? 0 : length;
            values = new int[2+(count*3)];
            resLength = EventAndRequestState.getArrayValues(arrayID,firstIndex,count,values);
        }

        Reply reply =  new Reply(inData,id);
        switch(resLength){
            case -2: reply.setError(ERROR_INVALID_OBJECT);break;
            case -1: reply.setError((short) 504);break;
            case -3: reply.setError((short) 508);break;
            default:// no error
        }

        byte tagByte = (byte)values[0];
        reply.putByte(tagByte);
        reply.putInt(values[1]);

        Value val=new Value();

        switch(tagByte) {//-------------------------------------------------------------

            case 'B': //Java language byte tag byte 'B' 66
            case 'C': // Java language char tag byte 'C'
            case 'F': // Java language Float tag byte 'F'
            case 'D': // Java language Double  tag byte 'D'
            case 'I': // Java language integer tag byte 'I'
            case 'J': // tag byte for Java language long 'J'
            case 'S': // tag byte for Java language short 'S'
            case 'Z': //z
                {

                    for(int i=2;i<(resLength)-1;i+=2){ //
                        long data=((long)values[i]<<32|values[i+1]&0xFFFFFFFFL);
                        val.init(tagByte,data);
                        val.put(reply,false);
                    }
                }break;

            default: // object values: each one carries its own tag
                {
                    for(int i=2;i<(resLength)-2;i+=3){
                        tagByte = (byte)values[i];
                        long data=((long)values[i+1]<<32|values[i+2]&0xFFFFFFFFL);
                        val.init(tagByte,data);
                        val.put(reply,true);
                    }
                }break;
        }//--------------------------------------------------------------------------

        this.arrayID=arrayID;
        reply.send();
    }

    public  String toString() {
        return super.toString();
    }

    public int arrayID;
}
