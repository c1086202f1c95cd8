/*
 * Lists the methods of a reference type. It reads the type ID and asks for the method count. For
 * each method it writes the type ID, the method index, the name bytes, the signature bytes and the
 * modifier bits. Counts of -2 and -1 become errors with a zero count.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceMethodsRequestManager extends RequestManager {

    private int refId;

    public ReferenceMethodsRequestManager(RequestMediator programRequestMediator) {
    
		super(programRequestMediator);
    }


    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {
		
		// local variables
	
		int nb;

	
		// Get the type id

		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		// The same local type index is kept in the field and in a local variable, which the
		// lookups below use.
		int refID = this.refId = BitManipulation.getInt(data, 0, true) - 1; // id of referenced type

	
		// Reference local state to get data

	    nb = EventAndRequestState.getNbMethodsLocally(refID); // nb of methods



		// Error handling

	    Reply r = new Reply(bufs, reqID);
	
		boolean error = false;
	    
		// -2 maps to CLASS_NOT_PREPARED and -1 to INVALID_CLASS. Any other negative count sets no
		// error, so that count itself is written and the loop writes no entries.
		switch(nb) {
	    
			case -2:
		    	r.setError((short) 22); // CLASS_NOT_PREPARED
		    	error = true;
		    	break;
	    
			case -1:
		    	r.setError((short) 21); // INVALID_CLASS
		    	error = true;
		    	break;

    	}
	
		if (error) {
	    	r.putInt(0);
		} else {		
	

			// Write results into reply
	    	
	    	r.putInt(nb);

	    	for (int i = 0; i < nb; i++) {

				// Method IDs in this reply are the index i of the method within its type, paired
				// with the type ID shifted back up by one.
				r.putInt(refID + 1);
				
				r.putInt(i);
			
				r.putBytes(EventAndRequestState.getMethodName(refID, i));
			
				r.putBytes(EventAndRequestState.getMethodSignature(refID, i));
			
				r.putInt(EventAndRequestState.getMethodModBits(refID, i));

			}   
	    	
		}
	
		// Send reply

		r.send();

    }



    public String toString() {
		return super.toString();
    }
}
