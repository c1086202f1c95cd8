/*
 * Holds the fixed offsets of a class-level invoke request and reads each field from them with one
 * getter apiece, so the whole layout lives in the offset constants. The type and method come from
 * the method ID, and the arguments start at a fixed place.
 */
package com.privevel.debug.reqMgr;

import com.militsa.tools.BitManipulation;

// ClassType.InvokeMethod and ClassType.NewInstance: no object; the method ID is its class half,
// then its index.
// Request: (Basemetadata)classID; threadID; methodID; int arguments; (value)*; int options;
public class ClassInvokeMethodRequestManager extends InvokeMethodRequestManager {

    /**
     * The request's leading class ID sits at offset 0 and none of these getters read it. The
     * method ID spans offsets 8 to 15.
     */
    private static final int THREAD_ID_OFFSET  = 4;
    private static final int CLASS_ID_OFFSET  = 8;
    private static final int METHOD_ID_OFFSET  = 12;
    private static final int NO_ARGUMENTS_OFFSET  = 16;
    private static final int ARGUMENTS_OFFSET  = 20;

    public ClassInvokeMethodRequestManager(RequestMediator programRequestMediator) {
		super(programRequestMediator);
    }

    public int getObjectID(byte[] data) {
		// Always 0, because a class-level invoke has no receiver object.
		return 0;
    }

    public int getThreadID(byte[] data) {
		return BitManipulation.getInt(data, THREAD_ID_OFFSET, true);
    }

    public int getClassID(byte[] data) {
    	// The wire value is one more than the class index, so a class half of 3 gives class 2.
    	return BitManipulation.getInt(data, CLASS_ID_OFFSET, true) - 1;
    }

    public int getMethodID(byte[] data) {
		return BitManipulation.getInt(data, METHOD_ID_OFFSET, true);
    }

    public int getNbArguments(byte[] data) {
		return BitManipulation.getInt(data, NO_ARGUMENTS_OFFSET, true);
    }

    public int getArgumentsOffset() {
		// The values start right after the argument count. Each one's tag decides how many bytes
		// it takes.
		return ARGUMENTS_OFFSET;
    }
}
