/*
 * Resumes the target through EventAndRequestState.resumeVM, then acknowledges with an empty reply;
 * the request data is never read.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

public class VMResumeRequestManager extends RequestManager {
	public VMResumeRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestID, int dataLength, byte[][] request) {
		EventAndRequestState.resumeVM();		
		Reply reply = new Reply(request, requestID);
		reply.send();
	}
	
}
