/*
 * Answers the capabilities query with seven fixed boolean flags written in a set order. The reply
 * is built in createReply and sent from manageRequest.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class VMCapabilitiesRequestManager extends RequestManager {

	/**
	 * These constants are written in declaration order, so the order here is the order of the
	 * fields in the reply.
	 */
	private final static boolean CanWatchFieldModification        = true;
	private final static boolean CanWatchFieldAccess              = true;
	private final static boolean CanGetBytecodes                  = true;
	private final static boolean CanGetSyntheticAttributes        = false;
	private final static boolean CanGetOwnedMonitorInfo           = false;
	private final static boolean CanGetCurrentContendedMonitor    = false;
	private final static boolean CanGetMonitorInfo                = false;

	public VMCapabilitiesRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		Reply reply = createReply(requestId,dataBufs);
		reply.send();
	}

	/**
	 * Builds the reply without sending it. Because it is protected, a subclass can override or
	 * reuse it to add more data before sending.
	 */
	protected Reply createReply(int requestId,byte[][] dataBufs){
		Reply reply = new Reply(dataBufs,requestId);
		reply.putBoolean(CanWatchFieldModification);
		reply.putBoolean(CanWatchFieldAccess);
		reply.putBoolean(CanGetBytecodes);
		reply.putBoolean(CanGetSyntheticAttributes);
		reply.putBoolean(CanGetOwnedMonitorInfo);
		reply.putBoolean(CanGetCurrentContendedMonitor);
		reply.putBoolean(CanGetMonitorInfo);
		return reply;
	}

}
