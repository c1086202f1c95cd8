/*
 * Answers a frame-count query by looking up the number of stack frames for the thread ID found at
 * offset 0 of the request data, then sending that count.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadFrameCountManager extends RequestManager {

	private int threadId;
	private int nbFrames;

	public ThreadFrameCountManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.threadId		= BitManipulation.getInt(data,0,true);
		Reply reply = new Reply(dataBufs,requestId);
		int nbFrames = EventAndRequestState.getNbStackFrames(this.threadId);
		// A result of -1 means the thread is unknown, so the error is flagged. The value is still
		// written to the reply afterwards.
		if(nbFrames==-1) reply.setError(ERROR_INVALID_THREAD);
		reply.putInt(nbFrames);
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
