/*
 * Handles a request to disable garbage collection of an object. It reads the object ID at the
 * start of the request data and calls EventAndRequestState.disableCollection. The reply has no
 * body; a result of -2 sets error 112, -1 sets the invalid-object error, and any other result
 * leaves no error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
    This class manages the ObjectReference.DisableCollection request
 */

public class ObjectDisableCollectionRequestManager extends RequestManager
{
    public ObjectDisableCollectionRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int reqID, int length, byte[][] bufs)
    {
        int off=0;
        int objectID;
        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
           
        objectID = BitManipulation.getInt(buf, off, true);
        
        Reply repl = new Reply(bufs,reqID);

        int error = EventAndRequestState.disableCollection(objectID);
        
        switch(error)
        {
        case -2:
            repl.setError((short)112);
            break;
        case -1:
            // Last case, so no break is needed.
            repl.setError(ERROR_INVALID_OBJECT);
        }
            
        repl.send();
    }
}
