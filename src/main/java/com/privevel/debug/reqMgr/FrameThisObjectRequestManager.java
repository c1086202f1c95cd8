/*
 * Returns the 'this' object of a stack frame. It reads the thread and frame IDs and calls
 * getValueByStackFrame with slot 0, signature -1 and the true flag. The tag byte and the low word
 * of the object ID are then written to the reply. Both are written even when the call fails, and
 * results -1 to -3 then set the reply error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

/**
    Manages the StackFrame.ThisObject request
 */

public class FrameThisObjectRequestManager extends RequestManager implements MiscSizes, Misc    
{
    public FrameThisObjectRequestManager(RequestMediator mediator) {
        super(mediator);
    }
    
    public void manageRequest(int reqID, int dataLength, byte[][] bufs)
    {
        final int threadIDOffset = 0;
        final int frameIDOffset  = 4;
        
        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
        int off = 0;
        int threadID, objectTag, error;
        long frameID;
        long obj;
        int[] args = new int[3];
        
        threadID = BitManipulation.getInt(buf, off+threadIDOffset, true);
        frameID = BitManipulation.getLong(buf, off+frameIDOffset, true);
        // Keeps only the low 32 bits of the eight-byte frame ID.
        frameID &= 0x00000000ffffffffL;
        
        error = EventAndRequestState.getValueByStackFrame(threadID, frameID,0,-1,true,args);
        
        Reply repl = new Reply(bufs,reqID);
        
        objectTag = args[0];
        // Only args[2], the low word, is read, and putInt sends it as a four-byte object ID.
        obj = args[2];
        
        repl.putByte((byte) objectTag);
        repl.putInt((int)obj);
        
        switch(error)
        {
        case -1:
            repl.setError(ERROR_INVALID_THREAD);
            break;
        case -2:
            repl.setError((short)30);
            break;
        case -3:
            repl.setError(ERROR_INVALID_OBJECT);
            break;
        }
        
        repl.send();
    }
}
