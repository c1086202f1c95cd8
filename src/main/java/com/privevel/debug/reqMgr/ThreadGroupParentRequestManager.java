package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class ThreadGroupParentRequestManager extends RequestManager {

	public ThreadGroupParentRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		//we ignore the parent thread group as there is only one...
		Reply reply = new Reply(dataBufs,requestId);
		//return no parent
		reply.putInt(0);
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
