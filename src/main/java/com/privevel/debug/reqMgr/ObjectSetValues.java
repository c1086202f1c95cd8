/*
 * Sets several field values on one object. The data holds an object ID, a field count, and then
 * for each field a reference type ID, a field ID and an 8-byte value sent as two ints. Values are
 * passed to setFieldValue in order. The first negative result stops the loop, so later fields are
 * left unset, and that result chooses the reply's error code.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

public class ObjectSetValues extends RequestManager implements Misc, MiscSizes {

    private int objectId;

    public ObjectSetValues(RequestMediator programRequestMediator) {
		
		super(programRequestMediator);
    }


    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {

		int index = 0;
		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];

		this.objectId = BitManipulation.getInt(data, index, true);
		index += 4; // catches this.objectID
		
		int fields = BitManipulation.getInt(data, index, true);
		index += 4; // catches the number of fields
		
		// Starting at 0 means a count of zero or less sends no error. If every set succeeds,
		// response holds a non-negative result, which matches no error case.
		int response = 0; // result from function
		
			
		for (int i = 0; i < fields; i++) {
			
			int refTypeID = BitManipulation.getInt(data, index, true) - 1;
			int fieldID = BitManipulation.getInt(data, index + 4, true);
		
			index += 8; // catches this.refTypeID and this.fieldID
			
			int bufValueHi = BitManipulation.getInt(data, index, true);
			int bufValueLow = BitManipulation.getInt(data, index + 4, true);
			
			index += 8; // catches the field value

			// The two ints recombine as high and low halves. The low half is masked so its sign
			// bit does not spread into the high 32 bits.
			long value = (((long)bufValueHi) << 32) | (((long)bufValueLow) & 0xFFFFFFFFL);
			
			// access local state for data
			
			if ((response = EventAndRequestState.setFieldValue(this.objectId, refTypeID, fieldID, value)) < 0) {		
		    	// Fields earlier in the list keep their new values, and index stays just past the
		    	// entry that failed.
		    	break;
			}
			
		}


		// build reply

		Reply r = new Reply(bufs, reqID);		

			
		// send error if one occurred

 		switch (response) {

            // Results -4, -3 and -1 all map to INVALID_FIELDID; only -2 maps to
            // ERROR_INVALID_OBJECT.
            case -4:
            case -3:
            case -1:
				r.setError((short) 25); // INVALID_FIELDID
				break;
            
			case -2:
				r.setError(ERROR_INVALID_OBJECT);
				break;
        }

		// index points just past the last entry read, or just past the 8-byte header when the
		// count is zero or negative.
		r.setOffset(index);
	
		// send reply

		r.send();
    }
	

    public String toString() {
		
		return super.toString();
    }
}
