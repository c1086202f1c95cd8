/*
 * Answers a suspend-count query by sending the count that EventAndRequestState returns for the
 * thread ID at offset 0 of the request data.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadSuspendCountRequestManager extends RequestManager {

	private int threadID;
	private int status;

	public ThreadSuspendCountRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.threadID = BitManipulation.getInt(data,0,true);
		Reply reply = new Reply(dataBufs,requestId);
		int suspendCount = EventAndRequestState.getSuspendCount(this.threadID);
		// -1 marks an unknown thread, and the value is still written to the reply after the error
		// is set.
		if(suspendCount == -1)
			reply.setError(ERROR_INVALID_THREAD);
		reply.putInt(suspendCount);
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
