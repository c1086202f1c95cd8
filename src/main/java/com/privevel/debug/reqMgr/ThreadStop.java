/*
 * Asks EventAndRequestState to throw the object named by the exception ID in the thread named by
 * the thread ID. The two IDs are read as consecutive ints from the request data.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadStop extends RequestManager {

	private int threadId;
	private int exceptionId;

	public ThreadStop(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		int i = 0;
		this.threadId = BitManipulation.getInt(data,i,true); i += 4;
		this.exceptionId = BitManipulation.getInt(data,i,true);
		Reply reply = new Reply(dataBufs,requestId);
		// Only -1 is reported as an error; any other status produces an empty success reply.
		int status = EventAndRequestState.throwException(this.threadId,this.exceptionId);
		if(status==-1){
			//invalid thread
			reply.setError(ERROR_INVALID_THREAD);
		}
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
