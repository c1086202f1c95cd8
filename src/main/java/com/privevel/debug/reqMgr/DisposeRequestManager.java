/*
 * Ends a debug session: clears every event request, moves the debug thread's state on, lowers each
 * thread's suspend count, resumes the VM and sends an empty reply.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.privevel.debug.support.Reply;

public class DisposeRequestManager extends RequestManager {

    public DisposeRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest (int id, int cmdLen, byte[][] inData) {
        // The argument selects the event kind; -1 is marked as covering all kinds, while the
        // breakpoint handler passes 2.
        EventDispatcher.clearAllRequests(-1);// all event kinds
        DebugThread.INSTANCE.state.nextState();

        Reply reply =  new Reply(inData,id);

        // must resume all those suspended threads
        int ids[] = EventAndRequestState.allThreadsIds ();
        int i = ids.length;
        while (--i>=0) {
            int threadID = ids [i];
            int suspendCount = EventAndRequestState.getSuspendCount(threadID);
            // A negative count stops the loop at that thread with ERROR_INVALID_THREAD, but
            // resumeVM and the reply still follow.
            if (suspendCount<0) {
                // invalid thread
                reply.setError (ERROR_INVALID_THREAD);
                break;
            }
            int count = suspendCount;
            // The pre-decrement calls resumeThread count minus one times: a suspend count of 3
            // gives two calls, and counts of 0 or 1 give none.
            while (--count>0) {
                EventAndRequestState.resumeThread(threadID);
            }
        }
        EventAndRequestState.resumeVM ();
        reply.send();
    }
}
