package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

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
        repl.putInt(8);
		repl.putInt(8);
		repl.putInt(4);
		repl.putInt(4);
		repl.putInt(8);

		repl.send();
	}
}
