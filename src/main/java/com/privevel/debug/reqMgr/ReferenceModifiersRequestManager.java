package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class ReferenceModifiersRequestManager extends RequestManager {

    private int typeID;

    public ReferenceModifiersRequestManager(RequestMediator programRequestMediator) {
		
		super(programRequestMediator);
    }


    public void manageRequest(int reqID, int dataLength, byte[][] bufs) {
		
	// local variables
	
		int nb;
	
	// Get the type id

		byte[] data = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		this.typeID = BitManipulation.getInt(data, 0, true) - 1; // id of referenced type
			
	// Reference local state to get data

		nb = EventAndRequestState.getTypeModBits(this.typeID);

		
	// Build reply
	
		Reply r = new Reply(bufs, reqID);
		r.putInt(nb);
	
    
    
	// Send reply 

		r.send(); 
    }
   
   
    public String toString() {
		return super.toString();
    }
}
