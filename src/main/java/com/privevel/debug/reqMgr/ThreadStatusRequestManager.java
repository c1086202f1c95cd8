/*
 * Answers a thread-status query by unpacking one status int from EventAndRequestState into a
 * thread status and a suspend flag. It sends both as ints, or an invalid-thread error when the
 * status is negative.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadStatusRequestManager extends RequestManager {

	private int threadID;
	/**
	 * Both fields keep -1 unless a non-negative status is unpacked.
	 */
	private int threadStatus = -1;
	private int suspendStatus = -1;
	private final static String[] thStatStr = {"ZOMBIE","RUNNING","SLEEP","MONITOR","WAIT"};

	public ThreadStatusRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.threadID = BitManipulation.getInt(data,0,true);
		Reply reply = new Reply(dataBufs,requestId);
		int status = EventAndRequestState.getThreadStatus(this.threadID);
		if(status >= 0){
			// The low three bits give the thread status and bit 3 gives the suspend flag. For
			// example, status 0x9 (binary 1001) gives thread status 1 and suspend status 1.
			this.threadStatus = status & 0x7;
			this.suspendStatus = (status >> 3) & 1;
			reply.putInt(this.threadStatus);
			reply.putInt(this.suspendStatus);
		}
		else reply.setError(ERROR_INVALID_THREAD);
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
