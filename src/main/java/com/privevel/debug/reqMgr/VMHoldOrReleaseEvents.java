/*
 * Switches event holding on each request by passing the flag chosen at construction to
 * EventAndRequestState.holdEvents, then sends an empty reply.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class VMHoldOrReleaseEvents extends RequestManager {
	public VMHoldOrReleaseEvents(RequestMediator mediator, boolean hold) {
		super(mediator);
		m_hold = hold;
	}

	/**
	 * Set once in the constructor and passed unchanged on every request.
	 */
	private boolean m_hold;
	public void manageRequest(int requestID, int dataLength, byte[][] request) {
		EventAndRequestState.holdEvents(m_hold);		
		Reply reply = new Reply(request, requestID);
		reply.send();
	}
	
}
