/*
 * Answers a thread's group query by reading the thread ID and replying with the ID that
 * EventAndRequestState assigns to one shared placeholder object. Every thread therefore reports
 * the same group.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadGroupRequestManager extends RequestManager {

	/**
	 * Static, so every instance and every call looks up the ID of this same object.
	 */
	private static final Object THREAD_GROUP_OBJECT = new Object();
	private int threadID;

	public ThreadGroupRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.threadID = BitManipulation.getInt(data,0,true);
		Reply reply = new Reply(dataBufs,requestId);
		// Exceptions from the ID lookup become protocol errors: a ClassCastException is reported
		// as an invalid thread and a NullPointerException as an invalid object.
		try {
			reply.putInt(EventAndRequestState.getID(THREAD_GROUP_OBJECT));
		} catch (ClassCastException e) {
			reply.setError(ERROR_INVALID_THREAD);
		} catch (NullPointerException e) {
			reply.setError(ERROR_INVALID_OBJECT);
		}
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
