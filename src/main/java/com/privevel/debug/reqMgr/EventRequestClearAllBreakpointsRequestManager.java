package com.privevel.debug.reqMgr;

import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.privevel.debug.support.Reply;

// JDWP request to clear all breakpoint requests
// Command Signature: ClearAllBreakpoints (* EventRequest Command Set *)
// Reply: void
public class EventRequestClearAllBreakpointsRequestManager extends RequestManager  {

    public EventRequestClearAllBreakpointsRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {
        EventDispatcher.clearAllRequests(2);// breakpoint event kind
        Reply reply =  new Reply(inData,id);
        reply.send();
    }
}
