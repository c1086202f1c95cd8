package com.privevel.debug.reqMgr;

import com.militsa.tools.BitManipulation;

import jdwp.Misc;

public abstract class RequestManager implements Misc {
	
	/**
	 * A manager handles one kind of command received from the debugger.
	 */

	public RequestMediator mediator;
	
	public static Object lock = new Object();


	public RequestManager(RequestMediator programRequestMediator)
	{
		this.mediator = programRequestMediator;
	}
	
	public abstract void manageRequest(int reqID, int dataLength, byte[][] bufs);


	public static final void writeRequestHeader(byte[] buf, int length, int reqID, byte cmdSet, byte cmd)
	{
		
		int HEADER_LENGTH_OFFSET = 0;
		int HEADER_REQID_OFFSET = HEADER_LENGTH_OFFSET + 4;
		int HEADER_FLAGS_OFFSET = HEADER_REQID_OFFSET + 4;
		int HEADER_CMDSET_OFFSET = HEADER_FLAGS_OFFSET + 1;
		int HEADER_CMD_OFFSET = HEADER_CMDSET_OFFSET + 1;

		BitManipulation.putInt(buf, HEADER_LENGTH_OFFSET, true, length);
		BitManipulation.putInt(buf, HEADER_REQID_OFFSET, true, reqID);

		buf[ HEADER_FLAGS_OFFSET ] = 0; // NOT A REPLY
		buf[ HEADER_CMDSET_OFFSET ] = cmdSet;
		buf[ HEADER_CMD_OFFSET ] = cmd;
	}
	
	public String toString()
	{
		String myStringRep = new String(this.getClass().getName() + " request ");
		
		return myStringRep;
	}
}
