/*
 * Answers a thread-name query in two steps. It first asks EventAndRequestState for the ID of the
 * thread's name string, then reads that string's length and bytes and sends the name back. Lookup
 * failures are sent as invalid-thread or invalid-string errors.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadNameRequestManager extends RequestManager {

	private int threadID;
	private String name;

	public ThreadNameRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.threadID = BitManipulation.getInt(data,0,true);
		short error = 0;
		int threadNameId = EventAndRequestState.getThreadNameID(this.threadID);
		// The name ID has three cases: -1 means the thread is unknown, 0 means the thread has no
		// name string and is reported as "anonymous", and any other value is a string ID to
		// resolve.
		if(threadNameId == -1) {
			error = ERROR_INVALID_THREAD;
		}
		else if(threadNameId == 0) {
			this.name = "anonymous";
		}
		else {
			// This follows the same two-step read used for string values: a negative length or a
			// failed copy is an invalid string.
			int sLength = EventAndRequestState.getStringLength(threadNameId);
			if(sLength<0){
				error = ERROR_INVALID_STRING;
			}
			else {
				byte[] threadName = new byte[sLength];
				if(!EventAndRequestState.getStringChars(threadNameId,threadName,0)) {
					error = ERROR_INVALID_STRING;
				}
				else {
					this.name = new String(threadName);
				}
			}
		}
		// The reply is created only after the lookup has finished. The name is written first and
		// the error is applied after it.
		Reply reply = new Reply(dataBufs,requestId);
		reply.putString(this.name);
		reply.setError(error);
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
