/*
 * Lists classes for a loader request: it reads the loader ID, then replies with every class ID
 * from EventAndRequestState, each with its type tag.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class VisibleClassesForLoaderRequestManager extends RequestManager {
	
	public VisibleClassesForLoaderRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	private int loaderID;
	public void manageRequest(int requestID, int dataLength, byte[][] request) {
		loaderID = BitManipulation.getInt(request[EventAndRequestState.DATA_BUFFER_IDX], 0, true);
		int[] classIDs = EventAndRequestState.allClassesIds();
		Reply reply = new Reply(request, requestID);
		// The reply layout is a count, then one tag byte and a 4-byte ID for each class.
		reply.putInt(classIDs.length);
		for (int i = 0; i < classIDs.length; i++) {
			reply.putByte(EventAndRequestState.getTypeTag(classIDs[i]));
			// Internal IDs start at 0 and wire IDs at 1, so index 0 goes out as 1.
			// ClassOnlyEventModifier subtracts the 1 again.
			reply.putInt(classIDs[i] + 1);
		}
		reply.send();
	}
	
    public String toString()
    {
        return super.toString();
    }
}
