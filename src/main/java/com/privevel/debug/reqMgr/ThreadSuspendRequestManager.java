/*
 * Suspends the thread named at offset 0 of the request data through EventAndRequestState. The
 * numeric result is turned into an empty reply or an error.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadSuspendRequestManager extends RequestManager {

	private int threadID;

	public ThreadSuspendRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.threadID = BitManipulation.getInt(data,0,true);
		Reply reply = new Reply(dataBufs,requestId);
		int result = EventAndRequestState.suspendThread(this.threadID);
		// The two failure codes map to different errors: -1 means the ID is not a valid object and
		// -2 means it is an object but not a valid thread. Any other result counts as success.
		if(result == -1){
			reply.setError(ERROR_INVALID_OBJECT);
		}
		else if(result == -2){
			reply.setError(ERROR_INVALID_THREAD);
		}
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
