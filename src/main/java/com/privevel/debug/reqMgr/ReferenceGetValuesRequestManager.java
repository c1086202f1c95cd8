package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.MiscSizes;
import jdwp.Value;

public class ReferenceGetValuesRequestManager extends RequestManager implements MiscSizes {

    private int typeId;
    
    public ReferenceGetValuesRequestManager (RequestMediator programRequestMediator) {
    
		super(programRequestMediator);
    }



    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {

		// local variables
	

		int index = 0;
		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
	
		this.typeId = BitManipulation.getInt(data, index, true) - 1;
		index += 4; // catches request:refTypeID
	
		int fields = BitManipulation.getInt(data, index, true);
		index += 4; // catches request:fields

		// format of result array

		
		// result[0] = value tag
		// result[1] = field value: primitive type(s) (hi bits), object ref (int)
		// result[2] = field value: primitive type(s) (low bits)
		

		int[] result = new int[3]; 
		int response;


		// Get reply object
		
		Reply r = new Reply(bufs, reqID);

		if (fields < 0 || fields > (data.length - index) / 8) {
			r.setError((short) 103); // ILLEGAL_ARGUMENT
			fields = 0;
		}

		Value[] values = new Value[fields];

		for (int j = 0; j < fields; j++) {

	    	int refTypeID = BitManipulation.getInt(data, index, true) - 1;
	    	index += 4; // catches request:refTypeID
	    	
	    	int fieldID = BitManipulation.getInt(data, index, true);
	    	index += 4; // catches request:fieldID


	    	// access local state for data
		
			if ((response = EventAndRequestState.getFieldValue(0, refTypeID, fieldID, result)) < 0) {		   
	
		    	// error if occurred
	
				switch (response) {
		    
				    case -4:
						r.setError(ERROR_INVALID_OBJECT);
						break;

		    		case -3: 
						System.out.println("Internal error in request manager 9.2: errorcode = -3 (field " + j + ")");
						
		    		case -2:
						r.setError(ERROR_INVALID_OBJECT);
						break;
					
		    		case -1:
						r.setError((short) 25); // INVALID_FIELDID
						break;
	    		}

	    		fields = 0;
	    		break;

	    	} else {		
		    	
				long tValue = (((long)result[1]) << 32) | (((long)result[2]) & 0xFFFFFFFFL);

				values[j] = new Value((byte) result[0], tValue);
			}

		}


		// write values[] to reply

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
