/*
 * Answers a resume-thread command by passing the thread ID from offset 0 of the request data to
 * EventAndRequestState. It sends an empty reply, or an invalid-thread error when the resume
 * reports failure.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadResumeRequestManager extends RequestManager {

	private int threadID;

	public ThreadResumeRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.threadID = BitManipulation.getInt(data,0,true);
		Reply reply = new Reply(dataBufs,requestId);
		// A false return is the only failure signal, and it is mapped to an invalid-thread error.
		if(!EventAndRequestState.resumeThread(this.threadID)){
			reply.setError(ERROR_INVALID_THREAD);
		}
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
