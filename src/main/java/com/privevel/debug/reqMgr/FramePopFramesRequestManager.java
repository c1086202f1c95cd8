/*
 * Handles a request to pop stack frames. It reads the thread ID and the low word of the frame ID
 * and passes them to EventAndRequestState.popFrames. The reply has no body, and a result of -1 or
 * -2 sets its error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
    This class manages the StackFrame.PopFrames request
 */

public class FramePopFramesRequestManager extends RequestManager    
{
    private int threadID;
    private long frameID;

    public FramePopFramesRequestManager(RequestMediator mediator) {
        super(mediator);
    }
    
    public void manageRequest(int reqID, int dataLength, byte[][] bufs)
    {
        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
        int off = 0;
        int error;
        
        threadID = BitManipulation.getInt(buf, off, true);
        // skips the thread ID and the high word of the frame ID
        off+=8;
        
        // Reads bytes 8 to 11; the mask stops a negative int from sign-extending, so -1 becomes
        // 0xFFFFFFFF.
        frameID = BitManipulation.getInt(buf, off, true);
        frameID &= 0x00000000ffffffffL;
        
        Reply repl = new Reply(bufs,reqID);
        
        // The cast keeps only the low 16 bits of the result before it is compared with -1 and -2.
        error = (short) EventAndRequestState.popFrames(threadID,frameID);
        
        if(error == -1)
        {
            repl.setError(ERROR_INVALID_THREAD);
        }
        else if(error == -2)
        {
            repl.setError((short)30);
        }
        
        repl.send();
    }
    
    public String toString()
    {
        return super.toString();
    }
}
