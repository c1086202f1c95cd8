/*
 * Handles a request to re-enable garbage collection for one object. It reads the object ID from
 * the start of the data buffer and passes it to EventAndRequestState.enableCollection. A negative
 * result is turned into an error code, and a reply is sent in every case.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ObjectEnableCollectionRequestManager extends RequestManager {
    
	
    public ObjectEnableCollectionRequestManager (RequestMediator programRequestMediator) {
		super(programRequestMediator);

    }
    
    

    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {

		int response; // result from LocalState functions

		int objectID = BitManipulation.getInt(bufs[EventAndRequestState.DATA_BUFFER_IDX], 0, true);

		// look up data
		Reply r = new Reply(bufs, reqID);
	
		// A negative result marks an error. -2 maps to error 112 and -1 to ERROR_INVALID_OBJECT.
		// Any other negative value matches no case, so the reply goes out with no error set.
		if ((response = EventAndRequestState.enableCollection(objectID)) < 0) {
	    	
			switch (response) {
            
		        case -2:
		            r.setError((short) 112); // VM_DEAD
		            break;
            
		        case -1:
		            r.setError(ERROR_INVALID_OBJECT);
		            break;
			}
		
		}
		
	
	

		// send reply

		r.send();

	}

    
}
