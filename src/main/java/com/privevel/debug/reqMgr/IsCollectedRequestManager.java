/*
 * Answers whether an object has been collected. It reads the object ID at the start of the request
 * data and replies with one byte: 0 when EventAndRequestState.isValidObjectID accepts the ID and 1
 * otherwise. An unknown ID is therefore reported as collected rather than as an error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 This class manages the ObjectReference.IsCollected request
 */

public class IsCollectedRequestManager extends RequestManager   
{
    private int objectID;
    
    public IsCollectedRequestManager(RequestMediator mediator) {
        super(mediator);
    }
    
    public void manageRequest(int reqID, int dataLength, byte[][] bufs)
    {
        int off=0;
        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
           
        objectID = BitManipulation.getInt(buf, off, true);
        
        Reply repl = new Reply(bufs,reqID);
        
        if(EventAndRequestState.isValidObjectID(objectID))
            repl.putByte((byte)0);
        else
            repl.putByte((byte)1); // obj collected
        
        repl.send();
    }
    
    public String toString()
    {
        return super.toString();
    }
}
