package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

// JDWP request to end the VM with the given exit code
// Command Signature: Exit (* VirtualMachine Command Set *)
// Command: 10;   Request: int exitCode;   Reply: void
public class VMExitRequestManager extends RequestManager {

	public VMExitRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestID, int dataLength, byte[][] request) {
		int exitCode = BitManipulation.getInt(request[EventAndRequestState.DATA_BUFFER_IDX], 0, true);
		Reply reply = new Reply(request, requestID);
		reply.send();
		System.exit(exitCode);
	}
}
