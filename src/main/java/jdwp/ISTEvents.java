/*
 * Event kind numbers 0 to 15, each paired with a bit mask, plus byte offsets into event records
 * and request-ID marker masks. Each mask equals 1 shifted left by its kind, so a set of kinds fits
 * in one int; the single-step mask is ISTStepEventMask.
 */
package jdwp;

/**
 * Event kinds and their bit masks.
 */
public interface ISTEvents
{
	/**
	 * Example: ISTBreakpointEvent is 9 and its mask is 1 << 9 = 512.
	 */
	int ISTVMStartEvent = 0;
	int ISTVMStartEventMask = 1;

	int ISTVMDeathEvent = 1;
	int ISTVMDeathEventMask = 2;

	int ISTThreadStartEvent = 2;
	int ISTThreadStartEventMask = 4;

	int ISTThreadDeathEvent = 3;
	int ISTThreadDeathEventMask = 8;

	int ISTClassPrepareEvent = 4;
	int ISTClassPrepareEventMask = 16;

	int ISTClassUnloadEvent = 5;
	int ISTClassUnloadEventMask = 32;

	int ISTFieldAccessEvent = 6;
	int ISTFieldAccessEventMask = 64;

	int ISTFieldModificationEvent = 7;
	int ISTFieldModificationEventMask = 128;

	int ISTExceptionEvent = 8;
	int ISTExceptionEventMask = 256;

	int ISTBreakpointEvent = 9;
	int ISTBreakpointEventMask = 512;

	int ISTSingleStepEvent = 10;
	int ISTStepEventMask = 1024;

	int ISTMethodEntryEvent = 11;
	int ISTMethodEntryEventMask = 2048;

	int ISTMethodExitEvent = 12;
	int ISTMethodExitEventMask = 4096;

	int ISTFramePopEvent = 13;
	int ISTFramePopEventMask = 8192;

	int ISTClassLoadEvent = 14;
	int ISTClassLoadEventMask = 16384;

	int ISTUserDefinedEvent = 15;
	int ISTUserDefinedEventMask = 32768;

	int NbISTEvents = 16;

	/**
	 * STRING_COMPARE shares the value -1, so the two cannot be told apart by value.
	 */
	int SINGLETON_EVENT = -1;

	int STRING_COMPARE = SINGLETON_EVENT;

	// offsets for some events
	int THREAD_STARTDEATH_threadIdOffset = MiscSizes.BYTE_SIZE + MiscSizes.INT_SIZE;
	/**
	 * Each of these offsets is 1 + 4 = 5 bytes from the start of the event record.
	 */
	int CLASS_PREPAREUNLOAD_classIdOffset = MiscSizes.BYTE_SIZE + MiscSizes.INT_SIZE;

	int CLASS_UNLOAD_classSignatureOffset = MiscSizes.BYTE_SIZE + MiscSizes.INT_SIZE;

	int FIELD_ACCESSMODIF_identifierOffset = MiscSizes.BYTE_SIZE + MiscSizes.INT_SIZE;
	int FIELD_ACCESSMODIF_identifierSize = 36;

	int EXCEPTION_identifierOffset = MiscSizes.BYTE_SIZE + MiscSizes.INT_SIZE;
	int EXCEPTION_identifierSize = 44;

	int BREAKPOINT_GROUP_identifierOffset = MiscSizes.BYTE_SIZE + MiscSizes.INT_SIZE;
	int BREAKPOINT_GROUP_identifierSize = 22;

	// special masks placed in the high byte of a request ID
	int ISTVMStartEventSpecialEventMask = 1 << 24;
	/**
	 * 1 << 24 is 16777216 and 2 << 24 is 33554432, so they sit in bits 24 and 25 of the request
	 * ID.
	 */
	int ISTVMDeathEventSpecialEventMask = 2 << 24;


}
