/*
 * Answers a thread-group name query by reading the group ID into a field and always replying with
 * the fixed name "main", whatever ID was given.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ThreadGroupNameRequestManager extends RequestManager {

	private int threadGroupID;

	public ThreadGroupNameRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.threadGroupID	= BitManipulation.getInt(data,0,true);
		Reply reply = new Reply(dataBufs,requestId);
		//return main
		reply.putString("main");
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
