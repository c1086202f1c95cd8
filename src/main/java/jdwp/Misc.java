/*
 * JDWP wire constants: the layout of the 11-byte packet header, the reply flag, the command set
 * and command numbers used to dispatch requests, and the error codes written into replies. Reply
 * fills the header through these offsets: it stamps the request ID at REQ_ID_OFFSET, sets
 * FlagsOffset to REPLY_MASK, writes the error code at ERROR_CODE_OFFSET and, on send, the total
 * length at LENGTH_OFFSET. All multi-byte fields are written most significant byte first, as
 * isBigEndian is true.
 */
package jdwp;

/**
 * JDWP protocol constants: header layout and command set / command ids.
 */
public interface Misc
{
	// JDWP version
	boolean isBigEndian = true;
	/**
	 * Protocol version 1.4.
	 */
	int JDWPMajor = 1;
	int JDWPMinor = 4;

	// Offsets (in bytes) for different requests.
	int RequestHeaderSize = 11;

	/**
	 * Header layout: 4-byte length at 0, 4-byte ID at 4, 1-byte flags at 8, then 2 bytes from 9 to
	 * 10 that end the 11-byte header.
	 */
	int LENGTH_OFFSET = 0;
	int REQ_ID_OFFSET = 4;
	int FlagsOffset = 8;
	int ERROR_CODE_OFFSET = 9;

	/**
	 * These overlap ERROR_CODE_OFFSET: a command packet holds command set and command at 9 and 10,
	 * while a reply holds its 2-byte error code in the same bytes.
	 */
	int CommandSetOffset = 9;
	int CommandOffset = 10;

	/**
	 * 1 << 7 is 0x80, which becomes -128 when cast to a signed byte.
	 */
	byte REPLY_MASK = (byte)(1<<7) ;

	/**
	 * Places the event count one byte into the event packet's data.
	 */
	int NbEventsOffset = MiscSizes.BYTE_SIZE;

	// **** Sets (virtual machine...)

	byte VMCommandSetID = 1;
	byte VersionCommandID = 1;
	byte ClassBySignatureCommandID = 2;
	byte AllClassesCommandID = 3;
	byte AllThreadCommandID = 4;
	byte VMTopLevelThreadGroupsCommandID = 5;
	byte DisposeCommandID = 6;
	byte IdSizeCommandID = 7;
	byte VMSuspendCommandID = 8;
	byte VMResumeCommandID = 9;
	byte VMExitCommandID = 10;
	byte VMCreateStringCommandID = 11;
	byte VMCapabilitiesCommandID = 12;
	byte VMClassPathsCommandID = 13;
	byte VMDisposeObjectsCommandID = 14;
	byte VMHoldEventsCommandID = 15;
	byte VMReleaseEventsCommandID = 16;
	byte CapabilitiesNewCommandID = 17;
	byte VMRedefineClassesCommandID = 18;
	byte VMSetDefaultStratumCommandID = 19;

	// **** Command Sets (reference type...)

	byte ReferenceCommandSetID = 2;
	byte ReferenceSignatureCommandID = 1;
	byte ReferenceClassLoaderCommandID = 2;
	byte ReferenceModifiersCommandID = 3;
	byte ReferenceFieldsCommandID = 4;
	byte ReferenceMethodsCommandID = 5;
	byte ReferenceGetValuesCommandID = 6;
	byte ReferenceSourceFileCommandID = 7;
	byte ReferenceNestedTypesCommandID = 8;
	byte ReferenceStatusCommandID = 9;
	byte ReferenceInterfacesCommandID = 10;
	byte ReferenceClassObjectCommandID = 11;
	byte ReferenceSourceDebugExtensionCommandID = 12;

	byte ClassCommandSetID = 3;
	byte ClassSuperClassCommandID = 1;
	byte ClassSetValuesCommandID = 2;
	byte ClassInvokeMethodCommandID = 3;
	byte ClassNewInstanceCommandID = 4;

	byte ArrayCommandSetID = 4;
	byte ArrayNewInstanceCommandID = 1;

	byte MethodCommandSetID = 6;
	byte MethodLineTableCommandID = 1;
	byte MethodVariableTableCommandID = 2;
	byte MethodBytecodesCommandID = 3;
	byte MethodIsObsoleteCommandID = 4;

	byte FieldCommandSetID = 8;
	// no commands

	byte ObjectCommandSetID = 9;
	byte ObjectReferenceTypeCommandID = 1;
	byte ObjectGetValuesCommandID = 2;
	byte ObjectSetValuesCommandID = 3;
	// no command with id 4
	byte ObjectMonitorInfoCommandID = 5;
	byte ObjectInvokeMethodCommandID = 6;
	byte ObjectDisableCollectionCommandID = 7;
	byte ObjectEnableCollectionCommandID = 8;
	byte IsCollectedCommandID = 9;

	byte StringCommandSetID = 10;
	byte StringValueCommandID = 1;

	byte ThreadCommandSetID = 11;
	byte ThreadNameCommandID = 1;
	byte ThreadSuspendCommandID = 2;
	byte ThreadResumeCommandID = 3;
	byte ThreadStatusCommandID = 4;
	byte ThreadGroupCommandID = 5;
	byte ThreadFramesCommandID = 6;
	byte ThreadFrameCountCommandID = 7;
	byte ThreadOwnedMonitorsCommandID = 8;
	byte ThreadCurrentMonitorCommandID = 9;
	byte ThreadStopCommandID = 10;
	byte ThreadInterruptCommandID = 11;
	byte ThreadSuspendCountCommandID = 12;

	byte ThreadGroupCommandSetID = 12;
	byte ThreadGroupNameCommandID = 1;
	byte ThreadGroupParentCommandID = 2;
	byte ThreadGroupChildrenCommandID = 3;


	byte ArrayReferenceCommandSetID = 13;
	byte ArrayLengthCommandID = 1;
	byte ArrayGetValuesCommandID = 2;
	byte ArraySetValuesCommandID = 3;

	byte ClassLoaderReferenceCommandSetID = 14;
	byte VisibleClassesCommandID = 1;

	// **** Command Sets (event requests...)

	byte EventRequestCommandSetID = 15;
	byte EventReqSetCommandID = 1;
	byte EventReqClearCommandID = 2;
	byte EventReqClearAllBreakpointsCommandID = 3;

	byte StackFrameCommandSetID = 16;
	byte FrameGetValuesCommandID = 1;
	byte FrameSetValuesCommandID = 2;
	byte FrameThisObjectCommandID = 3;
	byte FramePopFramesCommandID = 4;

	byte ClassObjectCommandSetID = 17;
	byte ReflectedTypeCommandID = 1;

	/**
	 * Event packets are sent to the debugger under command set 64, command 100.
	 */
	byte EventCommandSetID = 64;
	byte EventCommandID = 100;

	// **** Error codes

	short ERROR_INVALID_THREAD = 10;
	short ERROR_INVALID_OBJECT = 20;
	short ERROR_INVALID_STRING = 506;
}
