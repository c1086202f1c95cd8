package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;

// JDWP request to clear the event request specified by this request
// specifies: the event kind and the event request ID
// Command Signature: Clear (* EventRequest Command Set *)
// Command: 2;   Reply: Void
public class EventRequestClearRequestManager extends RequestManager  implements Misc {

    public EventRequestClearRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {
        byte[] buf=inData[EventAndRequestState.DATA_BUFFER_IDX];
        int off=0;
        //----------------------------------------------------------------------
        eventKind=buf[off++];
        eventReqID=BitManipulation.getInt(buf,off,true);off+=4;

        EventDispatcher.clearRequest(eventReqID, eventKind);

        Reply reply =  new Reply(inData,id);
        reply.send();
    }

    public  String toString() {
        return super.toString();
    }
    private int eventReqID;
    private byte eventKind;
}
