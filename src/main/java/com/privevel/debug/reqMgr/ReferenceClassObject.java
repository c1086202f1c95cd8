package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceClassObject extends RequestManager {

    private int typeId;

    public ReferenceClassObject(RequestMediator programRequestMediator) {
    
		super(programRequestMediator);
    }



	// get ClassObject of the class with index id

    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {

		// local variables
	
		int classID;

	
	    // Get the type id
	
		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.typeId = BitManipulation.getInt(data, 0, true) - 1;
	
	
		// Get data from local state

		classID = EventAndRequestState.getClassObjectByTypeID(this.typeId);

        Reply r = new Reply(bufs, reqID);
	
	
		// Error handling
	
	    if (classID < 0) {
		
			if (classID == -1) {
		    	r.setError((short) 21); // INVALID_CLASS
			} else {
		    	r.setError((short) 110); // OUT_OF_MEMORY
			}
	    
			r.putInt(0);
		
		} else {		
	
			r.putInt(classID);
	
		}

		// Send reply

		r.send();

	} 

	

    public String toString() {
		return super.toString();
    }
}
