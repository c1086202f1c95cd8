/*
 * Supplies the byte layout of an object method-invocation request to InvokeMethodRequestManager.
 * Each getter reads a four-byte int at a fixed offset in the data buffer.
 */
package com.privevel.debug.reqMgr;

import com.militsa.tools.BitManipulation;

public class ObjectInvokeMethodRequestManager extends InvokeMethodRequestManager {


    /**
     * The thread entry starts at 4 and the class ID at 12, leaving eight bytes for the thread
     * entry. getThreadID reads only the first four of them.
     */
    private static final int OBJECT_ID_OFFSET  = 0;
    private static final int THREAD_ID_OFFSET  = 4;
    private static final int CLASS_ID_OFFSET  = 12;
    private static final int METHOD_ID_OFFSET  = 16;
    private static final int NO_ARGUMENTS_OFFSET  = 20;
    private static final int ARGUMENTS_OFFSET  = 24;



    public ObjectInvokeMethodRequestManager(RequestMediator programRequestMediator) {
		super(programRequestMediator);
    }

    

    public int getObjectID(byte[] data) {
		return BitManipulation.getInt(data, OBJECT_ID_OFFSET, true);
    }



    public int getThreadID(byte[] data) {
		return BitManipulation.getInt(data, THREAD_ID_OFFSET, true);
    }



    public int getClassID(byte[] data) {
    	// Only the class ID is shifted down by one, turning the wire ID into a local type index.
    	return BitManipulation.getInt(data, CLASS_ID_OFFSET, true) - 1;
    }



    public int getMethodID(byte[] data) {
		return BitManipulation.getInt(data, METHOD_ID_OFFSET, true);
    }

    

    public int getNbArguments(byte[] data) {
		return BitManipulation.getInt(data, NO_ARGUMENTS_OFFSET, true);
    }

    

    /**
     * Arguments start right after the argument count, at byte 24.
     */
    public int getArgumentsOffset() {
		return ARGUMENTS_OFFSET;
    }

    

    public String toString() {
		return super.toString();
    }
}
