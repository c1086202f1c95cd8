/*
 * Answers a string-value query by reading a string ID from the request data, finding the string's
 * length and bytes in EventAndRequestState, and sending those bytes back. A failed lookup at
 * either step sends an invalid-string error instead.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

public class StringValueRequestManager extends RequestManager {

	private int stringId;

	public StringValueRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	public void manageRequest(int requestId,int dataLength,byte[][] dataBufs) {
		byte[] data = dataBufs[EventAndRequestState.DATA_BUFFER_IDX];
		int stringID = BitManipulation.getInt(data,0,true);
		Reply reply = new Reply(dataBufs,requestId);
		// A negative length means the ID names no known string, so no buffer is allocated.
		int sLength = EventAndRequestState.getStringLength(stringID);
		if(sLength<0){
			reply.setError(ERROR_INVALID_STRING);
		}
		else {
			byte[] strData = new byte[sLength];
			// The buffer is sized exactly to the reported length, and a false return means the
			// characters could not be copied.
			if(!EventAndRequestState.getStringChars(stringID,strData,0)) {
				reply.setError(ERROR_INVALID_STRING);
			}
			else {
				reply.putBytes(strData);
			}
		}
		reply.send();
	}

	public String toString() {
		return super.toString();
	}

}
