/*
 * Answers which type an object belongs to. It reads the object ID, looks up the object's local
 * type index, and replies with a type tag byte followed by the type ID.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

public class ObjectRefTypeRequestManager extends RequestManager implements Misc, MiscSizes {

    private int objectId;

    public ObjectRefTypeRequestManager (RequestMediator programRequestMediator) {
    
		super(programRequestMediator);
    }

    

    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {
		
		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
	
		this.objectId = BitManipulation.getInt(data, 0, true);

	
		// look up data

		int typeID = EventAndRequestState.getType(this.objectId);
		// Tag 1 is the default, so an unknown object still gets a tag and an ID written alongside
		// the error.
		int refTypeTag = 1; // class type tag

		Reply r = new Reply(bufs, reqID);

		if (typeID != -1) {		
	    	refTypeTag = EventAndRequestState.getTypeTag(typeID);
		} else {
	    	// INVALID OBJECT
	    	r.setError(ERROR_INVALID_OBJECT);
		}


		// write results into reply

		r.putByte((byte)refTypeTag);
		// The local index goes out one higher on the wire. For an unknown object typeID is -1, so
		// 0 is sent.
		r.putInt(typeID + 1);


		// send reply

		r.send(); 
	
    }

    

    public String toString() {
		return super.toString();
    }
}
