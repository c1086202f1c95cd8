/*
 * Replies with the signature bytes of a type. It reads the type ID, shifts it down by one, and
 * fetches the signature. The reply carries either those bytes or ERROR_INVALID_OBJECT when none is
 * found.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceSignatureRequestManager extends RequestManager {

    private int typeID;

    private String typeName;

    public ReferenceSignatureRequestManager(RequestMediator programRequestMediator) {
		super(programRequestMediator);
    }

    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {
		
		// Get the type id

		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.typeID = BitManipulation.getInt(data, 0, true) - 1;
	
		
		// Reference local state to get data

		byte[] buffer = EventAndRequestState.getTypeSignatureByTypeID(this.typeID);
		// typeName is a decoded copy using the platform default charset; the reply itself uses the
		// raw bytes.
		this.typeName = buffer == null ? null : new String (buffer);
		
		
		// Build reply

		Reply r = new Reply(bufs, reqID);

		// A null signature means the type index matched nothing.
		if (buffer == null) {
			r.setError(ERROR_INVALID_OBJECT);
		} else {
	    	r.putBytes(buffer);
		}
	

		// Send reply

		r.send();
    }
 

    public String toString() {
		
		return super.toString();
    }
}
