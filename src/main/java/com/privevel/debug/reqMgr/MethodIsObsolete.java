/*
 * Replies to every request with one byte from IS_OBSOLETE, 0 here, and reads no request data.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

/**
    Replies with false always.
 */

public class MethodIsObsolete extends RequestManager    
{
    private static final boolean IS_OBSOLETE = false;

    public MethodIsObsolete(RequestMediator mediator) {
        super(mediator);
    }
    
    public void manageRequest(int reqID, int dataLength, byte[][] buf)
    {
        Reply repl = new Reply(buf,reqID);
        // The boolean becomes 1 for true and 0 for false.
        repl.putByte((byte)(IS_OBSOLETE ? 1 : 0));
        repl.send();
    }
    
    public String toString()
    {
        return super.toString();
    }
}
