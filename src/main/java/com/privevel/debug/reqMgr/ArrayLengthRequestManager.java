/*
 * Reads one array object ID from the request data and replies with that array's length as given by
 * EventAndRequestState.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

// remote request for the length of one array object
// Request: (Basemetadata)arrayID;   Reply: (BaseMetadata)int arrayLength;
public class ArrayLengthRequestManager extends RequestManager  {

    public ArrayLengthRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    //message format: |id|flags|CS|CMD| arrayID
    public void manageRequest(int id, int cmdLen,  byte[][] inData) {

        byte[] buf=inData[EventAndRequestState.DATA_BUFFER_IDX];
        int off=0;

        // The ID is the first four bytes of the data buffer and, unlike type IDs, is used as read
        // with no minus-one step.
        int arrayID    = BitManipulation.getInt(buf,off,true);off+=4;

        int data = EventAndRequestState.getArrayLength(arrayID);

        Reply reply =  new Reply(inData,id);
        // Negative lengths are error codes: -2 gives error 508 and -1 gives ERROR_INVALID_OBJECT,
        // and the value is still written after the error is set.
        switch(data){
            case -2: reply.setError((short) 508);break;
            case -1: reply.setError(ERROR_INVALID_OBJECT);break;
            default:// no error
        }
        reply.putInt(data);

        this.arrayID=arrayID;
        reply.send();
    }

    public  String toString() {
        return super.toString();
    }
    private int arrayID;
}
