/*
 * Base class for the request managers. It holds the mediator given at construction and a static
 * lock. It declares the manageRequest method each subclass implements, and provides a helper that
 * fills in a command packet header.
 */
package com.privevel.debug.reqMgr;

import com.militsa.tools.BitManipulation;

import jdwp.Misc;

public abstract class RequestManager implements Misc {
	
	/**
	 * A manager handles one kind of command received from the debugger.
	 */

	public RequestMediator mediator;
	
	/**
	 * Being static, one lock object is shared by every manager instance and subclass.
	 */
	public static Object lock = new Object();


	public RequestManager(RequestMediator programRequestMediator)
	{
		this.mediator = programRequestMediator;
	}
	
	/**
	 * Subclasses read their arguments from bufs[EventAndRequestState.DATA_BUFFER_IDX] and build
	 * their Reply from bufs and reqID.
	 */
	public abstract void manageRequest(int reqID, int dataLength, byte[][] bufs);


	/**
	 * Writes the length and request ID as ints at their offsets, then flag 0 to mark a command
	 * rather than a reply, then the command set and command bytes. The packet body is left
	 * untouched.
	 */
	public static final void writeRequestHeader(byte[] buf, int length, int reqID, byte cmdSet, byte cmd)
	{
		BitManipulation.putInt(buf, LENGTH_OFFSET, true, length);
		BitManipulation.putInt(buf, REQ_ID_OFFSET, true, reqID);

		buf[ FlagsOffset ] = 0; // NOT A REPLY
		buf[ CommandSetOffset ] = cmdSet;
		buf[ CommandOffset ] = cmd;
	}
	
	public String toString()
	{
		return this.getClass().getName() + " request ";
	}
}
