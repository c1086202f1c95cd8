/*
 * Answers a request for the values of several fields of one object. The data holds an object ID, a
 * field count, and then one pair per field: a reference type ID and a field ID. Each pair is
 * looked up through EventAndRequestState.getFieldValue and wrapped in a Value. The reply carries
 * the count followed by each value, or a count of zero plus an error once any lookup fails.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Value;

public class ObjectGetValuesRequestManager extends RequestManager {

    private int objectId;
	
    public ObjectGetValuesRequestManager (RequestMediator programRequestMediator) {
    
		super(programRequestMediator);

    }



    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {

		int index = 0;
		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
	
		this.objectId = BitManipulation.getInt(data, index, true);
		index += 4; // catches this.objectID
	
		int fields = BitManipulation.getInt(data, index, true);
		index += 4; // catches this.fields
			
		int response; // result from function
		int[] result = new int[3]; // result[0] = value tag, result[1..2] = value

		Reply r = new Reply(bufs, reqID);

		// Each pair takes 8 bytes, so the count may not exceed the bytes left after the 8-byte
		// header divided by 8. For example, a 24-byte buffer allows at most (24 - 8) / 8 = 2
		// fields.
		if (fields < 0 || fields > (data.length - index) / 8) {
			r.setError((short) 103); // ILLEGAL_ARGUMENT
			fields = 0;
		}

		Value[] values = new Value[fields];


		// look up data

		for (int j = 0; j < fields; j++) {

	    	// Type IDs on the wire are one higher than local type indices, so one is subtracted
	    	// before the lookup.
	    	int refTypeID = BitManipulation.getInt(data, index, true) - 1;
	    	index += 4; // catches this.refTypeID
	    	
	    	int fieldID = BitManipulation.getInt(data, index, true);
	    	index += 4; // catches this.fieldID


	    	// access local state for data
	    	
	    	if ((response = EventAndRequestState.getFieldValue(this.objectId, refTypeID, fieldID, result)) >= 0) {		    


				// result[1] holds the high 32 bits and result[2] the low 32 bits. Masking the low
				// word stops sign extension from overwriting the high half. For example, 1 and -1
				// combine to 0x00000001FFFFFFFF.
				long tValue = (((long)result[1]) << 32) | (((long)result[2]) & 0xFFFFFFFFL);
				values[j] = new Value((byte) result[0], tValue);

	    	
	 		} else {
			
		    	// error if occurred
	
				switch (response) {

		    		case -4:
						r.setError(ERROR_INVALID_OBJECT);
						break;

					// shouldn't happen
		    		case -3: 
						// After logging, case -3 falls through to case -2, so it is also reported
						// as ERROR_INVALID_OBJECT.
						System.out.println("Internal error in request manager 9.2: errorcode = -3 (field " + j + ")");
						
		    		case -2:
						r.setError(ERROR_INVALID_OBJECT);
						break;

		    		case -1:
						r.setError((short) 25); // INVALID_FIELDID
						break;
	    		}

	    		// A zero count gives the reply an empty list, and it keeps the write loop from
	    		// reaching entries of values[] that were never filled.
	    		fields = 0;
	    		break;
				
	 		}
			
		}


		// write data to reply

		r.putInt(fields);

		for (int i = 0; i < fields; i++) {
	    	values[i].put(r, true);
	 	}


		// send reply

		r.send();

	} 

	

    public String toString() {
		return super.toString();
    }
}
