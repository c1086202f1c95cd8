/*
 * Replies with the source file name of a type. Array types, tag 3, get ABSENT_INFORMATION.
 * Otherwise the source-file entry index is fetched: a negative index gives INVALID_CLASS, and any
 * other index is resolved to a name string and sent as bytes.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceSourceFileRequestManager extends RequestManager {

	// name of the sourcefile

	private String sourceFile;
	private int refType;


	public ReferenceSourceFileRequestManager(RequestMediator programRequestMediator) {
		super(programRequestMediator);
	}

	// get sourcefile of refType

	public void manageRequest(int reqID, int dataLength, byte[][] bufs) {

		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.refType = BitManipulation.getInt(data, 0, true) - 1;


		// Get sourcefile from local state

		Reply r = new Reply(bufs, reqID);

		// The tag is checked first, so array types never reach the sourceFile lookup.
		if (EventAndRequestState.getTypeTag(this.refType) == 3) {
			// Array
			r.setError((short) 101); // ABSENT_INFORMATION

		} else {

			// sourceFile returns an index that getInternalName turns into the name string; a
			// negative index means no class.
			int internalString = EventAndRequestState.sourceFile(this.refType);
			if (internalString < 0) {
				// invalid class
				r.setError((short) 21);
			} else {
				this.sourceFile = EventAndRequestState.getInternalName(internalString);

				// Write data to reply

				if (this.sourceFile == null) {
					// A null name is still written through putBytes rather than reported as an
					// error.
					r.putBytes(null);
				} else { 
					// getBytes encodes with the platform default charset.
					r.putBytes(this.sourceFile.getBytes());
				}

			}

		}


		// Send reply

		r.send();
	}





	public String toString() {
		return super.toString();
	}
}
