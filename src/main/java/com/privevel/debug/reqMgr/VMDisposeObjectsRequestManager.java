/*
 * Disposes the objects listed in a request and then sends an empty reply. The data holds a count
 * followed by 8-byte entries, each an object ID then a reference count.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class VMDisposeObjectsRequestManager extends RequestManager {
	public VMDisposeObjectsRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestID, int dataLength, byte[][] request) {
		byte[] buf = request[EventAndRequestState.DATA_BUFFER_IDX];
		int requests = BitManipulation.getInt(buf, 0, true);
		int i = 4;
		// The pre-decrement runs the body exactly `requests` times, and a count of zero or less
		// disposes nothing. With a count of 2, IDs are read at offsets 4 and 12.
		while( -- requests >= 0) {
			int objectID = BitManipulation.getInt(buf, i, true);
			i += 4;
			// reference count is skipped
			i += 4;
			EventAndRequestState.disposeObject(objectID);
		}
		Reply reply = new Reply(request, requestID);
		reply.send();
	}
	
}
