package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceInterfacesRequestManager extends RequestManager {
    
    private int refType;

    
	public ReferenceInterfacesRequestManager(RequestMediator programRequestMediator) {
    
		super(programRequestMediator);
	}


	// get list of interface classIDs accessible from refType

    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {

		// local variables

		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.refType = BitManipulation.getInt(data, 0, true) - 1;

		
		// Get interfaces from local state
	
		int[] interfaces = EventAndRequestState.getInterfacesLocally(this.refType);


		// Write data to reply

		Reply r = new Reply(bufs, reqID);

		if (interfaces != null) {

	    	int nb = interfaces.length;
	    	r.putInt(nb);
	    	
	    	for (int i = 0; i < nb; i++) {
				r.putInt(interfaces[i] + 1);
	    	}

		} else {
	    	// Invalid Class
	
	    	r.setError((short) 21);
	    
		}


		// Send reply

		r.send();

    }




    public String toString() {
		return super.toString();
    }
}
