/*
 * Answers a version query with a fixed description, the JDWPMajor and JDWPMinor values, and the
 * running Java version and VM name taken from system properties.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

public class VersionRequestManager extends RequestManager {
	private static final String DESCRIPTION = "The wonderful IST " +
		"virtual machine";
	/**
	 * Read once when the class loads; an unset property leaves this null.
	 */
	private static final String VM_VERSION = System.getProperty("java.version");
	private static final String VM_NAME = System.getProperty("java.vm.name");
	
	public VersionRequestManager(RequestMediator mediator) {
		super(mediator);
	}

	/**
	 * Values are written in sequence, so reordering these calls changes the layout the receiver
	 * gets.
	 */
	public void manageRequest(int requestID, int dataLength, byte[][] request) {
		Reply reply = new Reply(request, requestID);
		reply.putString(DESCRIPTION);
		reply.putInt(JDWPMajor);
		reply.putInt(JDWPMinor);
		reply.putString(VM_VERSION);//VM version number
		reply.putString(VM_NAME);//VM name
		reply.send();
	}
	
    public String toString()
    {
        return super.toString();
    }
}
