package com.privevel.debug.reqMgr;

public class VisibleClassesForLoaderRequestManager extends RequestManager {
	
	public VisibleClassesForLoaderRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	private int loaderID;
	public void manageRequest(int requestID, int packetLength, byte[][] request) {

	}
	
    public String toString()
    {
        String result = super.toString();
        
        return result;
    }
}
