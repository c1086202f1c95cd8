/*
 * Decodes a thread id from four bytes at the given offset. readModifier registers that id natively
 * for the event request, throws on a non-zero status and returns the offset four bytes further on.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class ThreadOnlyEventModifier extends EventModifier {
	private final int threadID;
	public ThreadOnlyEventModifier(int evReqID, byte[] dataBuf, int offset) {
		super(evReqID, dataBuf, offset);
		this.threadID = BitManipulation.getInt(dataBuf, this.offset, true);
	}
	public int readModifier() {
		short errorCode = EventDispatcher.addThreadOnlyModifier(this.evReqID, this.threadID);
		if (errorCode != 0) {
			throw new InvalidEventRequestException(errorCode);
		}
		return this.offset + 4;
	}
	
	public String toString() {
		return "ThreadOnly modifier - threadID=" + this.threadID;
	}
}
