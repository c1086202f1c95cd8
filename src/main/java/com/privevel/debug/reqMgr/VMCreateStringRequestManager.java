/*
 * Creates a string in the target from a request and replies with its ID: the data buffer holds a
 * 4-byte length followed by the characters, which EventAndRequestState.createString turns into an
 * ID.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class VMCreateStringRequestManager extends RequestManager {
	public VMCreateStringRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestID, int dataLength, byte[][] request) {		
		byte[]buf = request[EventAndRequestState.DATA_BUFFER_IDX];
		int stringLength = BitManipulation.getInt(buf, 0, true);
		Reply reply = new Reply(request, requestID);	
		// The characters span offsets 4 to 4 + stringLength. An ID of 0 means creation failed: the
		// error code 110 is set, but the ID is still written.
		int id = EventAndRequestState.createString(buf, 4, 4 + stringLength);
		if (id == 0)
			reply.setError((short) 110);
		reply.putInt(id);
		reply.send();
	}
	
}
