/*
 * Collects debug events reported through the produce* callbacks into one outgoing event command
 * and writes it to the debug thread's output stream. Each callback encodes its event into the
 * reused data scratch array and passes it to eventProduced. eventProduced then flushes or appends
 * according to the per-event rules built by initEventRules and the kind and data of the previous
 * buffered event. sendEvents fills in the header and the data prefix, writes both buffers under
 * RequestManager.lock and resets the batch. The static natives register event requests and their
 * modifiers, and produceEvents is the native entry point.
 */
package com.privevel.debug.reqMgr.event;

import com.privevel.debug.DebugState;
import com.privevel.debug.DebugThread;
import com.privevel.debug.DebugThreadException;
import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.RequestCounter;
import com.privevel.debug.reqMgr.RequestManager;
import com.privevel.debug.support.Tools;
import com.militsa.tools.BitManipulation;

import java.io.IOException;
import java.io.OutputStream;

import jdwp.ISTEvents;
import jdwp.Location;
import jdwp.Misc;
import jdwp.MiscSizes;
import jdwp.Value;

public class EventDispatcher implements ISTEvents {
	
	/**
	 * Initial size of the data buffer, and also the step by which eventProduced grows it.
	 */
	private static final int EVENT_DATA_SIZE = 250;
	/**
	 * Reserved prefix of the data buffer, one byte plus one int, which finalizeEventBuffer fills
	 * with the combined suspend policy and the event count; events are appended after it.
	 */
	private static final int EVENT_DATA_MIN_LENGTH = MiscSizes.BYTE_SIZE + MiscSizes.INT_SIZE;
	private static final int EVENT_KIND_OFFSET = 0;
	/**
	 * Length of both the data scratch array and charBuffer, so one encoded event and one class
	 * signature are each limited to 200.
	 */
	private static final int MAX_EVENT_DATA_SIZE = 200;
	
	/**
	 * produceClassPrepareEvent and produceClassUnloadEvent read the signature from here, taking
	 * its first signatureSize chars.
	 */
	private final char[] charBuffer = new char[MAX_EVENT_DATA_SIZE];
	private final DebugState debugState;
	/**
	 * Start of the most recently appended event inside eventCommandBuffers[1]; eventProduced
	 * compares the new event's data zone against the bytes at this offset.
	 */
	private int eventDataLastEventOffset;
	private int eventDataCurrentLength = EVENT_DATA_MIN_LENGTH;
	private int nbEvents;
	/**
	 * Index 0 holds the fixed-size request header and index 1 the event data; eventProduced may
	 * replace index 1 with a larger copy.
	 */
	private static byte[][] eventCommandBuffers;
	
	// Each rule: mask of event ids allowed as neighbours in a composite event,
	// offset and size of the data zone that must match the previous event.
	private static final int EVENT_ALLOWED_NEIGHBOURS_MASK_IDX = 0;
	private static final int EVENT_DATA_TEST_LOCATION_IDX = 1;
	private static final int EVENT_DATA_TEST_SIZE_IDX = 2;
	
	private int[][] eventRules;
	
	/**
	 * Bit 1 << id of the last buffered event; -1 sets every bit, so after a reset any event kind
	 * passes the neighbour check.
	 */
	private int lastEventMask = -1;
	/**
	 * Combined suspend policy of the batch being built, written to byte 0 of the data buffer and
	 * cleared when the batch is finalized.
	 */
	private byte compositeEventSuspendPolicy;
	
	/**
	 * Scratch encoding area reused by every produce* call; eventProduced copies it into the batch
	 * right away, so reusing it is harmless.
	 */
	private final byte[] data;
	private final Location location;
	private final Value value;
	
	
	/**
	 * Allocates the scratch objects and both command buffers, then builds the rule table that
	 * eventProduced relies on.
	 */
	public EventDispatcher(EventAndRequestState debugState) {
		this.debugState = debugState;
		this.data = new byte[MAX_EVENT_DATA_SIZE];
		this.location = new Location();
		this.value = new Value();
		eventCommandBuffers = new byte[2][];
		eventCommandBuffers[0] = new byte[Misc.RequestHeaderSize];
		eventCommandBuffers[1] = new byte[EVENT_DATA_SIZE]; 
		
		initEventRules();
		
	}
	
	/**
	 * Empties the batch by moving the write position back to just after the reserved prefix.
	 */
	private final void resetNbEvents() {
		eventDataCurrentLength = EVENT_DATA_MIN_LENGTH;
		nbEvents = 0;
	}
	
	
	/**
	 * Completes both buffers for the current batch and returns how many data bytes to send, prefix
	 * included.
	 */
	private final int finalizeEventBuffer() { 
		byte[] buf = eventCommandBuffers[0];
		// The declared length is header plus data, for example 11 + 35 = 46 if the header were 11
		// bytes and one 30-byte event followed the 5-byte prefix; each batch takes a fresh request
		// id.
		RequestManager.writeRequestHeader(buf, Misc.RequestHeaderSize + eventDataCurrentLength, RequestCounter.INSTANCE.incr(), Misc.EventCommandSetID, Misc.EventCommandID);
		buf = eventCommandBuffers[1];
		buf[EVENT_KIND_OFFSET] = compositeEventSuspendPolicy;
		compositeEventSuspendPolicy = 0;
		BitManipulation.putInt(buf, Misc.NbEventsOffset, true, nbEvents);
		return eventDataCurrentLength;
	}
	
	/**
	 * Does nothing when no event is buffered. Otherwise it records the batch if a recorder exists,
	 * writes the header and then only the used part of the data buffer, and resets the batch.
	 */
	public void sendEvents() {
		if (nbEvents == 0) {
			return;
		}
		DebugThread.debug("Sending " + nbEvents + " event(s) on network");
		int dataLength = finalizeEventBuffer();
		OutputStream s = debugState.dt.outputStream;
		boolean doesRecord = debugState.dt.recorder != null;
		// Holding the lock across both writes keeps header and data together with respect to other
		// code that synchronizes on the same lock.
		synchronized(RequestManager.lock) {
			if (doesRecord) {
				debugState.dt.recorder.record(eventCommandBuffers[0], eventCommandBuffers[1]);
			}
			try {
				if (DebugThread.VERBOSE >= 2) {
					EventAndRequestProductionTools.debugBuffer("HEADER", eventCommandBuffers[0], Misc.RequestHeaderSize);
				}
				s.write(eventCommandBuffers[0]);
			} catch(IOException e) {
				DebugThread.error("IOException while sending events (header)", e);
				// The exception leaves before the reset below, so the batch counters and
				// lastEventMask keep their values.
				throw new DebugThreadException("IOException while sending events");
			}
			try {
				if (DebugThread.VERBOSE >= 2) {
					EventAndRequestProductionTools.debugBuffer("DATA", eventCommandBuffers[1], dataLength);
				}
				s.write(eventCommandBuffers[1], 0, dataLength);
			} catch(IOException e) {
				DebugThread.error("IOException while sending events (data)", e);
				throw new DebugThreadException("IOException while sending events");
			}
		}
		// Restores the all-bits mask so the next event starts a new batch without a neighbour
		// mismatch.
		lastEventMask = -1;
		resetNbEvents();
	}
	
	/**
	 * Native request registration; the add*Modifier methods return a short status, and the
	 * modifier classes treat any non-zero value as an error.
	 */
	public static native int eventRequest(int requestID, byte eventKind, byte suspendPolicy);
	public static native void clearRequest(int requestID, int eventKind);
	public static native void clearAllRequests(int eventKind);
	
	
	public static native short addCountModifier(int requestID, int count);
	public static native short addThreadOnlyModifier(int requestID, int threadID);
	public static native short addClassOnlyModifier(int requestID, int refTypeID);
	public static native short addClassMatchModifier(int requestID, String classPattern);
	public static native short addClassExcludeModifier(int requestID, String classPattern);
	public static native short addLocationOnlyModifier(int requestID, byte typeTag, int classID, int realMethodClassID, int methodID, long index);
	public static native short addExceptionOnlyModifier(int requestID, int exceptionClassID, boolean caught, boolean uncaught);
	public static native short addFieldOnlyModifier(int requestID, int refTypeID, int fieldID);
	public static native short addStepModifier(int requestID, int threadID, int stepSize, int stepDepth);
	public static native short addInstanceOnlyModifier(int requestID, int objectID);
	
	public static native short finalizeEventRequest(int requestID);
	
	public native void produceEvents();
	
	/**
	 * Builds one rule per event id. Each is a neighbour mask followed by the offset and size of
	 * the data zone compared with the previous event, except for the one-element singleton rule,
	 * which eventProduced never indexes beyond 0.
	 */
	private void initEventRules() {
		eventRules = new int[NbISTEvents][];
		int[] SingletonRules;
		
		SingletonRules = new int[]{SINGLETON_EVENT};
		eventRules[ISTVMStartEvent] = SingletonRules;
		eventRules[ISTVMDeathEvent] = SingletonRules;
		
		eventRules[ISTThreadStartEvent] = new int[] { ISTThreadStartEventMask,  THREAD_STARTDEATH_threadIdOffset, MiscSizes.THREAD_ID_SIZE};
		eventRules[ISTThreadDeathEvent] = new int[] { ISTThreadDeathEventMask,  THREAD_STARTDEATH_threadIdOffset, MiscSizes.THREAD_ID_SIZE};
		eventRules[ISTClassPrepareEvent] = new int[] { ISTClassPrepareEventMask,  CLASS_PREPAREUNLOAD_classIdOffset, MiscSizes.REFERENCE_ID_SIZE};
		eventRules[ISTClassUnloadEvent] = new int[] { ISTClassUnloadEventMask,  CLASS_UNLOAD_classSignatureOffset, STRING_COMPARE};
		eventRules[ISTFieldAccessEvent] = new int[] { ISTFieldAccessEventMask,  FIELD_ACCESSMODIF_identifierOffset, FIELD_ACCESSMODIF_identifierSize};
		eventRules[ISTFieldModificationEvent] = new int[] { ISTFieldModificationEventMask,  FIELD_ACCESSMODIF_identifierOffset, FIELD_ACCESSMODIF_identifierSize};
		eventRules[ISTExceptionEvent] = new int[] { ISTExceptionEventMask,  EXCEPTION_identifierOffset, EXCEPTION_identifierSize};
		
		// breakpoint, single step, method entry and method exit may be grouped
		int[] BreakpointGroupRules = new int[] { ISTBreakpointEventMask + ISTStepEventMask
				+ ISTMethodEntryEventMask + ISTMethodExitEventMask,  BREAKPOINT_GROUP_identifierOffset, BREAKPOINT_GROUP_identifierSize};
		eventRules[ISTBreakpointEvent] = BreakpointGroupRules;
		eventRules[ISTSingleStepEvent] = BreakpointGroupRules;
		eventRules[ISTMethodEntryEvent] = BreakpointGroupRules;
		eventRules[ISTMethodExitEvent] = BreakpointGroupRules;
	}
	
	
	
	/**
	 * Adds one encoded event to the outgoing batch. A singleton is flushed alone. Any other event
	 * first forces a flush of the current batch when its kind or data zone does not fit the
	 * previous event, and is then appended.
	 */
	private void eventProduced(int eventID, byte[] eventData, int dataSize, int suspendPolicy) {
		byte[] buf = eventCommandBuffers[1];
		int allowedNeighbours = eventRules[eventID][EVENT_ALLOWED_NEIGHBOURS_MASK_IDX];
		// The batch is flushed before and after the append, so this event always goes out alone;
		// the buffer holds at least 250 bytes and the event is written right after the 5-byte
		// prefix, so it needs no growth.
		if (allowedNeighbours == SINGLETON_EVENT) {
			sendEvents();
			DebugThread.debug("singleton event");
			System.arraycopy(eventData, 0, buf, eventDataCurrentLength, dataSize);
			eventDataLastEventOffset = eventDataCurrentLength;
			eventDataCurrentLength += dataSize;
			nbEvents++;
			compositeEventSuspendPolicy |= suspendPolicy;
			sendEvents();
			return;
		}
		// The kind fits when the allowed mask shares a bit with 1 << previous id; right after a
		// reset the -1 mask always matches.
		if ((allowedNeighbours & lastEventMask) != 0) {
			int offset = eventRules[eventID][EVENT_DATA_TEST_LOCATION_IDX];
			int size = eventRules[eventID][EVENT_DATA_TEST_SIZE_IDX];
			// With an empty batch there is no previous event to compare. Otherwise the size bytes
			// at offset in the new event must equal the same zone of the previous event.
			if (nbEvents == 0 ||
					Tools.arrayCompare(eventData, offset, buf, eventDataLastEventOffset + offset, size)) {
				DebugThread.debug("composite event bufferization");
			} else {
				
				DebugThread.debug("unable to bufferize event: invalid neighbour's data from " + offset + " to " + (offset+size));
				sendEvents();
				
			}
		} else {
			DebugThread.debug("unable to bufferize event: invalid neighbour's eventKind");
			sendEvents();
		}
		lastEventMask = (1 << eventID);
		// Keeps the strongest policy of the batch, for example policies 1 then 2 give 2, and 2
		// then 1 also give 2.
		compositeEventSuspendPolicy = (byte) Math.max(compositeEventSuspendPolicy, suspendPolicy); // the strongest policy
		// A single growth step is enough because one event fits in the 200-byte scratch array,
		// less than the 250-byte step; for example, length 240 plus 30 exceeds 250, so the buffer
		// becomes 500.
		if (eventDataCurrentLength + dataSize > buf.length) {
			buf = eventCommandBuffers[1] = java.util.Arrays.copyOf(buf, buf.length + EVENT_DATA_SIZE);
		}
		System.arraycopy(eventData, 0, buf, eventDataCurrentLength, dataSize);
		eventDataLastEventOffset = eventDataCurrentLength;
		eventDataCurrentLength += dataSize;
		nbEvents++;
	}
	
	public void produceVMStartEvent(int reqID, int thrID, int suspendPolicy) {
		DebugThread.debug("let's produce a VM_START event");
		byte[] data = this.data;
		// The 9 bytes hold the leading byte plus the request id and thread id ints at offsets 1
		// and 5.
		final int   VMStartEventSize = 9,
				VMStartReqIDOffset = 1,
				VMStartThreadIDOffset = VMStartReqIDOffset + 4;
		
		data[0] = 90;
		BitManipulation.putInt(data, VMStartReqIDOffset, true, reqID);
		BitManipulation.putInt(data, VMStartThreadIDOffset, true, thrID);
		eventProduced(ISTVMStartEvent, data, VMStartEventSize, suspendPolicy);
	}
	
	
	public void produceVMDeathEvent(int reqID, int suspendPolicy) {
		DebugThread.debug("let's produce a VM_DEATH event");
		byte[] data = this.data;
		final int VMDeathEventSize = 5;
		data[0] = 99;
		BitManipulation.putInt(data, 1, true, reqID);
		eventProduced(ISTVMDeathEvent, data, VMDeathEventSize, suspendPolicy);
	}
	
	
	public void produceThreadStartEvent(int reqID, int thrID, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a THREAD_START event");
		byte[] data = this.data;
		final int   ThreadStartEventSize = 9,
				ThreadStartReqIDOffset = 1,
				ThreadStartThreadIDOffset = ThreadStartReqIDOffset + 4;
		data[0] = 6;
		BitManipulation.putInt(data, ThreadStartReqIDOffset, true, reqID);
		BitManipulation.putInt(data, ThreadStartThreadIDOffset, true, thrID);
		eventProduced(ISTThreadStartEvent, data, ThreadStartEventSize, suspendPolicy);
	}
	
	
	public void produceSingleStepEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a SINGLE_STEP event");
		byte[] data = this.data;
		
		// 9 bytes for the leading byte and two ints, then the 21 bytes the location is written
		// into at offset 9.
		final int SingleStepEventSize = 9 + 21;
		data[0] = 1;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		off += 4;
		// init returns the same Location, so the chained put serializes the values just set.
		this.location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
		eventProduced(ISTSingleStepEvent, data, SingleStepEventSize, suspendPolicy);
	}
	
	
	public void produceBreakpointEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a BREAKPOINT event");
		byte[] data = this.data;
		
		final int BreakpointEventSize = 9 + 21;
		data[0] = 2;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		off += 4;
		this.location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
		eventProduced(ISTBreakpointEvent, data, BreakpointEventSize, suspendPolicy);
	}
	
	
	public void produceMethodEntryEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a METHOD_ENTRY event");
		byte[] data = this.data;
		
		final int MethodEntryEventSize = 9 + 21;
		data[0] = 40;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		off += 4;
		this.location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
		eventProduced(ISTMethodEntryEvent, data, MethodEntryEventSize, suspendPolicy);
	}
	
	
	public void produceMethodExitEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a METHOD_EXIT event");
		byte[] data = this.data;
		final int MethodExitEventSize = 9 + 21;
		data[0] = 41;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		off += 4;
		this.location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
		eventProduced(ISTMethodExitEvent, data, MethodExitEventSize, suspendPolicy);
	}
	
	
	public  void produceExceptionEvent(int reqID, int threadID, byte typeTag, int classID, int realMethodClassID, int methodID, long index,
									   byte tag, int objectID, byte typeTagC, int classIDC, int realMethodClassIDC, int methodIDC, long indexC, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a EXCEPTION event");
		byte[] data = this.data;
		
		// Adds a second location after a 5-byte block made of the tag byte and the object id int.
		final int ExceptionEventSize = 9 + 21 + 5 + 21;
		data[0] = 4;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		off += 4;
		// put returns the offset just past the location, and the tag byte is written there.
		off = this.location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
		data[off] = tag;
		off++;
		BitManipulation.putInt(data, off, true, objectID);
		off += 4;
		this.location.init(typeTagC, classIDC, realMethodClassIDC, methodIDC, indexC).put(data, off);
		eventProduced(ISTExceptionEvent, data, ExceptionEventSize, suspendPolicy);
	}
	
	
	public void produceThreadDeathEvent(int reqID, int threadID, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a THREAD_DEATH event");
		byte[] data = this.data;
		final int ThreadDeathEventSize = 9;
		data[0] = 7;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		eventProduced(ISTThreadDeathEvent, data, ThreadDeathEventSize, suspendPolicy);
	}
	
	
	public void produceClassPrepareEvent(int reqID, int threadID, byte refTypeTag, int refTypeID, int signatureSize, int status, int suspendPolicy) {
		// signatureSize above charBuffer's 200 chars makes the String constructor throw.
		String signature = new String(this.charBuffer, 0, signatureSize);
		DebugThread.debug("VM wants to produce a CLASS_PREPARE event for class " + signature);
		byte[] data = this.data;
		data[0] = 8;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		off += 4;
		data[off] = refTypeTag;
		off ++;
		// The id written is one more than refTypeID, for example 41 becomes 42.
		int classObjectID = refTypeID + 1;
		BitManipulation.putInt(data, off, true, classObjectID);
		off += 4;
		off = EventAndRequestProductionTools.writeString(data, off, signature);
		BitManipulation.putInt(data, off, true, status);
		off += 4;
		// The size is the final offset because the signature makes the event length variable.
		eventProduced(ISTClassPrepareEvent, data, off, suspendPolicy);
	}
	
	
	public void produceClassUnloadEvent(int reqID, int signatureSize, int suspendPolicy) {
		String signature = new String(this.charBuffer, 0, signatureSize);
		DebugThread.debug("VM wants to produce a CLASS_UNLOAD event for class " + signature);
		byte[] data = this.data;
		
		data[0] = 9;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		off = EventAndRequestProductionTools.writeString(data, off, signature);
		eventProduced(ISTClassUnloadEvent, data, off, suspendPolicy);
	}
	
	
	public void produceFieldAccessEvent(int reqID, int threadID,
										byte typeTag, int classID, int realMethodClassID, int methodID, long index,
										byte refTypeTag, int refTypeID, int fieldID, byte tag, int objectID, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a FIELD_ACCESS event");
		
		byte[] data = this.data;
		
		data[0] = 20;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		off += 4;
		off = this.location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
		data[off] = refTypeTag;
		off++;
		// refTypeID + 1 is written here and again in the next 8-byte block together with fieldID,
		// for example 42, then 42 and the field id.
		BitManipulation.putInt(data, off, true, refTypeID + 1);
		off += 4;
		BitManipulation.putInt(data, off, true, refTypeID + 1);
		BitManipulation.putInt(data, off+4, true, fieldID);
		off += 8;
		data[off] = tag;
		off++;
		BitManipulation.putInt(data, off, true, objectID);
		off += 4;
		eventProduced(ISTFieldAccessEvent, data, off, suspendPolicy);
	}
	
	
	public void produceFieldModificationEvent(int reqID, int threadID,
											  byte typeTag, int classID, int realMethodClassID, int methodID, long index,
											  byte refTypeTag, int refTypeID, int fieldID, byte tag, int objectID, byte valTag, long val, int suspendPolicy) {
		DebugThread.debug("VM wants to produce a FIELD_MODIFICATION event");
		byte[] data = this.data;
		
		data[0] = 21;
		int off = 1;
		BitManipulation.putInt(data, off, true, reqID);
		off += 4;
		BitManipulation.putInt(data, off, true, threadID);
		off += 4;
		
		off = this.location.init(typeTag, classID, realMethodClassID, methodID, index).put(data, off);
		data[off] = refTypeTag;
		off++;
		BitManipulation.putInt(data, off, true, refTypeID + 1);
		off += 4;
		BitManipulation.putInt(data, off, true, refTypeID + 1);
		BitManipulation.putInt(data, off+4, true, fieldID);
		off += 8;
		data[off] = tag;
		off++;
		BitManipulation.putInt(data, off, true, objectID);
		off += 4;
		
		// value.put returns the offset after the tagged value, and that offset becomes the event
		// size.
		this.value.init(valTag, val);
		off = this.value.put(data, off, true);
		
		eventProduced(ISTFieldModificationEvent, data, off, suspendPolicy);
	}
	
}
