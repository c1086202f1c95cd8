/*
 * Suspends the target through EventAndRequestState.suspendVM, then acknowledges with an empty
 * reply; the request data and its length are ignored.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class VMSuspendRequestManager extends RequestManager {

	
	public VMSuspendRequestManager(RequestMediator mediator) {
		super(mediator);
	}


	public void manageRequest(int requestID, int dataLength, byte[][] request) {
		EventAndRequestState.suspendVM();		
		Reply reply = new Reply(request, requestID);
		reply.send();
	}
	
}
