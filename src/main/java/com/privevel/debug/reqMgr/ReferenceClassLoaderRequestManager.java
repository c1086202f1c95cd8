package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceClassLoaderRequestManager extends RequestManager {

    private int refTypeId;
    private int loaderId;

    public ReferenceClassLoaderRequestManager(RequestMediator programRequestMediator) {
    
		super(programRequestMediator);
    }


	// get ClassLoader of the class with index id

    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {
		
		// Get the type id
	
		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.refTypeId = BitManipulation.getInt(data, 0, true) - 1;


		// Get data from local state

		this.loaderId = EventAndRequestState.getClassLoaderByTypeID(this.refTypeId);


		// Write results into reply

		Reply r = new Reply(bufs, reqID);

		if (this.loaderId == -1) {
	    	r.setError((short) 21); // INVALID_CLASS
		} else {
	    	r.putInt(this.loaderId);
		}
	
		
		// Send reply

		r.send();

	} 

			
    public String toString() {
		return super.toString();
    }
}
