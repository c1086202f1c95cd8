/*
 * Runs the connected phase of the debug thread: each execute reads up to ten JDWP packets from the
 * thread's input stream, hands requests and replies to a RequestMediator, and then has an
 * EventDispatcher produce and send pending events. Packets are read into two fixed buffers, an
 * 11-byte header buffer and a 64 KiB data buffer. Both buffers are shared with the mediator
 * through reqBufs and are recorded through the DebugState recorder hook. The native declarations
 * give the request handlers access to VM threads, frames, types, objects and strings. nextState
 * hands the thread back to the InitConnectionState passed in at construction.
 */
package com.privevel.debug;

import com.privevel.debug.reqMgr.RequestMediator;
import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.militsa.tools.BitManipulation;

import java.io.IOException;
import java.io.InputStream;

import jdwp.Misc;

/**
 * The EventAndRequestState class represents the corresponding state in the whole state machine of the debug thread. In
 * this state, JDWP requests are received and processed, and events are produced and sent.
 *
 * @see com.privevel.debug.DebugThread
 * @see com.privevel.debug.InitConnectionState
 */
public class EventAndRequestState extends DebugState {

    /** Maximum number of requests to manage before any events producing */
    private static final int MAX_REQUEST = 10;

    /** Buffer where the request headers are read. */
    public byte[] reqHeaderBuf = new byte[SessionRecorder.HEADER_LENGTH];

    /** Buffer where the request data are read. */
    public byte[] reqDataBuf = new byte[REQUEST_DATA_MAX_SIZE];

    /** Request headers and data buffers array. */
    public byte[][] reqBufs = { reqHeaderBuf, reqDataBuf };

    /** Request Mediator and Redispatcher. */
    public RequestMediator reqMediator = new RequestMediator(reqBufs);

    /** The state to go to when this state has finished. */
    public DebugState connectState;

    /** The Event Dispatcher */
    EventDispatcher dispatcher;

    /**
     * Built by InitConnectionState.nextState once a handshake succeeds; the given connect state is
     * kept so that this state can hand control back to it.
     */
    public EventAndRequestState(DebugThread dt, InitConnectionState connectState) {
        super(dt);
        dispatcher = new EventDispatcher(this);
        // holdEvents is called with false before any request is handled.
        holdEvents(false);
        this.connectState = connectState;
    }


    /**
     * These are index positions in reqBufs: the header buffer sits at 0 and the data buffer at 1,
     * matching the order of its initializer.
     */
    public static final int HEADER_BUFFER_IDX = 0;
    public static final int DATA_BUFFER_IDX = 1;

    // Request data buffer length
    public static final int REQUEST_DATA_MAX_SIZE = 64 * 1024;

    // ---- Imported constants and functions from kernel -------------------------------------------------------------

    public static native byte getSuspendPolicy();

    public static native int[] allThreadsIds();

    public static native int[] allClassesIds();

    public static native int[] getTypeIDFromName(char[] name);

    public static native int getTypeIDFromClassObject(int classObjectId);

    public static native byte[] getTypeSignatureByTypeID(int typeID);

    public static native int getClassObjectByTypeID(int typeID);

    public static native int getClassLoaderByTypeID(int typeID);

    public static native byte getTypeTag(int typeID);

    public static native int getTypeModBits(int typeID);

    public static native int getType(int typeID);

    public static native int getArrayLength(int arrayID);

    public static native int getArrayValues(int arrayID, int firstIndex, int length, int[] values);

    public static native int setArrayValue(int arrayID, int index, long value);

    public static native int getInitializationStatus(int typeID);

    public static native void holdEvents(boolean hold);

    public static native int getThreadStatus(int threadID);

    public static native int getThreadNameID(int threadID);

    public static native int getThreadPriority(int threadID);

    public static native int getSuspendCount(int threadID);

    public static native int getNbStackFrames(int threadID);

    public static native int getValueByStackFrame(int threadID, long frameID, int slot, int sigbyte, boolean signed,
            int[] returnValue);

    public static native int setValueByStackFrame(int threadID, long frameID, int slot, byte tag, long value);

    public static native int getFrames(int threadID, long[] frames, int startFrame, int maxNbFrames);

    public static native int popFrames(int threadID, long frameID);

    public static native int getNbMethodsLocally(int classID);

    public static native byte[] getMethodName(int classID, int methodIdx);

    public static native byte[] getMethodSignature(int classID, int methodIdx);

    public static native int invokeMethod(int objectID, int threadID, int classID, int methodID, byte[] values,
            long[] retval);

    public static native int disableCollection(int objectID);

    public static native int enableCollection(int objectID);

    public static native long[] variableTable(int classID, int methodID);

    public static native String getInternalName(int typeID);

    public static native int createString(byte[] str, int startIndex, int endIndex);

    public static native int getStringLength(int stringID);

    public static native boolean getStringChars(int stringID, byte[] str, int startIndex);

    public static native int getID(Object o);

    // Return true if the object id is a valid reference, else false.
    public static native boolean isValidObjectID(int objID);

    public static native void disposeObject(int objID);

    public static native int getMethodModBits(int classID, int methodIdx);

    // Returns slot and argument information for the given method.
    public static native int[] getSlotsAndArgsInfosByMethod(int classID, int methodIdx);

    public static native int getNbFieldsLocally(int classID);

    public static native byte[] getFieldName(int classID, int fieldIdx);

    public static native byte[] getFieldSignature(int classID, int fieldIdx);

    public static native int getFieldModBits(int classID, int fieldIdx);

    public static native int getFieldValue(int objectID, int classID, int fieldIdx, int[] values);

    public static native int setFieldValue(int objectID, int classID, int fieldIdx, long value);

    public static native void suspendVM();

    public static native int suspendThread(int threadID);

    public static native void resumeVM();

    public static native boolean resumeThread(int threadID);

    public static native boolean urgentEvent();

    public static native int nbLines(int classID, int methodIdx);

    public static native int lineTable(int classID, int methodIdx, long[] lines);

    public static native int sourceFile(int classID);

    public static native int[] getInterfacesLocally(int classID);

    public static native int getSuperClass(int classID);

    public static native int throwException(int threadID, int throwable);

    public static native int newArray(int arrayTypeID, int length);

    // ---- Requests processing --------------------------------------------------------------------------------------

    /**
     * Read a request header and execute the corresponding command.
     *
     * @return A boolean indicating if a request has been retrieved (and handled) or not.
     */
    public boolean manageRequest() throws IOException {
        // Returns false without blocking when fewer than the 11 header bytes are available, so
        // execute can move on to events. Once a header is there, readAll blocks until the whole
        // packet has arrived.
        InputStream is = dt.inputStream;

        if (is.available() < SessionRecorder.HEADER_LENGTH) {
            return false;
        }

        try {
            // Reads 11 bytes for the header
            dt.readAll(reqHeaderBuf, SessionRecorder.HEADER_LENGTH);

            // Deduct sizes for the different fields of the header.
            int message_length = BitManipulation.getInt(reqHeaderBuf, Misc.LENGTH_OFFSET, true);

            // The length read above covers the header too; for example, a value of 16 leads to 5
            // data bytes being read into reqDataBuf below.
            int req_id = BitManipulation.getInt(reqHeaderBuf, Misc.REQ_ID_OFFSET, true);

            // Only the top bit of the flags byte is tested: if it is set the packet is a reply,
            // and every other packet is handled as a request.
            boolean isRep = (reqHeaderBuf[Misc.FlagsOffset] & Misc.REPLY_MASK) != 0;

            short error_code = 0;
            byte command_set = 0;
            byte command = 0;
            // Bytes 9 and 10 hold the error code for a reply, but the command set and the command
            // for a request.
            if (isRep) {
                error_code = BitManipulation.getShort(reqHeaderBuf, Misc.ERROR_CODE_OFFSET, true);
            } else {
                command_set = reqHeaderBuf[Misc.CommandSetOffset];
                command = reqHeaderBuf[Misc.CommandOffset];
            }

            // The message length includes the header
            message_length = message_length - SessionRecorder.HEADER_LENGTH;

            // Reads data from the stream.
            dt.readAll(reqDataBuf, message_length);

            // Store the request in a recorder if needed.
            record(reqHeaderBuf, reqDataBuf);

            // At verbosity 2 both buffers are dumped. The data buffer is limited to message_length
            // bytes because the buffer is larger than the packet.
            if (DebugThread.VERBOSE >= 2) {
                DebugThread.debug(isRep ? "REPLY" : "REQUEST");
                EventAndRequestProductionTools.debugBuffer("HEADER", reqHeaderBuf, SessionRecorder.HEADER_LENGTH);
                EventAndRequestProductionTools.debugBuffer("DATA", reqDataBuf, message_length);
            }

            // Dispatching
            if (isRep) {
                // Dispatch the reply
                reqMediator.dispatchReply(message_length, req_id, error_code);
            } else {
                // Dispatch the request
                reqMediator.dispatchRequest(message_length, req_id, command_set, command);
            }

        } catch (UnsupportedOperationException e) {
            // An UnsupportedOperationException from dispatching is reported as no request handled,
            // which ends execute's request loop for this pass. By then the packet has already been
            // consumed and recorded.
            return false;
        }
        return true;
    }

    // ---- State machine methods ------------------------------------------------------------------------------------

    /**
     * Managing routine. Receive a certain number of requests and let the debug thread go to the events producing
     * routine if the maximum is reached. If no request is received, the debug thread switches to event production.
     */
    public void execute() {
        // Loop and manage requests
        // Urgent events are produced immediately
        int i = MAX_REQUEST;
        // i starts at 10 and is pre-decremented, so at most ten requests are handled per pass: the
        // tenth call sees i = 0 and an eleventh would see -1. urgentEvent is tested first, so an
        // urgent event stops reading before another packet is taken. The loop also stops as soon
        // as manageRequest finds no complete header.
        boolean urgent = false;
        try {
            while (!(urgent = urgentEvent()) && --i >= 0 && manageRequest()) {
                ;
            }
        } catch (IOException e) {
            // DebugThread.error throws, so a read failure ends the debug thread instead of falling
            // through to event production.
            DebugThread.error("Error during reception of request", e);
        }

        // Here, we have received all requests in the stream or we have received an urgent event.
        if (urgent) {
            DebugThread.debug("An urgent event has come");
        }

        // Generate the pending events
        dispatcher.produceEvents();

        // Send the events we produced
        dispatcher.sendEvents();

        // When no active thread is left the session is over. The exception is caught in
        // DebugThread.run, which then exits with status 0.
        if (Thread.activeCount() == 0) {
            throw new NormalTerminationException();
        }
    }

    /**
     * Switch to the corresponding connectState (InitConnectionState).
     */
    public void nextState() {
        // The same InitConnectionState instance given to the constructor is reused, so its
        // remaining attempt count carries over.
        dt.state = connectState;
    }
}
