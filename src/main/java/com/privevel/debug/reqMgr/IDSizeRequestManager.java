package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

import jdwp.MiscSizes;

/**
 This class manages the VirtualMachine.IDSizes request.
 */

public class IDSizeRequestManager extends RequestManager
{
	public IDSizeRequestManager(RequestMediator mediator) {
		super(mediator);
	}
    
	public void manageRequest(int reqID, int dataLength, byte[][] bufs)
	{
        Reply repl = new Reply(bufs,reqID);
        
        // field, method, object, reference type and frame ID sizes
        repl.putInt(MiscSizes.FIELD_ID_SIZE);
		repl.putInt(MiscSizes.METHOD_ID_SIZE);
		repl.putInt(MiscSizes.OBJECT_ID_SIZE);
		repl.putInt(MiscSizes.REFERENCE_ID_SIZE);
		repl.putInt(MiscSizes.FRAME_ID_SIZE);

		repl.send();
	}
}
