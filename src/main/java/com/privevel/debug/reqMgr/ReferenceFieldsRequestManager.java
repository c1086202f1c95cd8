package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceFieldsRequestManager extends RequestManager {

    private int refId;

    public ReferenceFieldsRequestManager(RequestMediator programRequestMediator) {
    
		super(programRequestMediator);
    }



    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {

		// local variables
	
		int nb;

	
		// Get the type id

		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.refId = BitManipulation.getInt(data, 0, true) - 1; // id of referenced type

	
		// Reference local state to get data

		nb = EventAndRequestState.getNbFieldsLocally(this.refId); // nb of fields


		// Error handling

	    Reply r = new Reply(bufs, reqID);
	
		if (nb != -1) {		

			// Write results into reply

			r.putInt(nb);
	
			for (int i = 0; i < nb; i++) {
		    
				r.putInt(this.refId + 1);
	    	
				r.putInt(i);
		
				r.putBytes(EventAndRequestState.getFieldName(this.refId, i));
				r.putBytes(EventAndRequestState.getFieldSignature(this.refId, i));
		
				r.putInt(EventAndRequestState.getFieldModBits(this.refId, i));
			}

		} else {
		
	    	r.setError((short) 25); // INVALID_FIELDID
	    
		}

		
		// Send reply

		r.send();

	} 



    public String toString() {
		return super.toString();
    }
}
