/*
 * Turns each incoming debugger command header into a handler object and runs it, and records reply
 * headers without acting on them. dispatchRequest stores the header in public fields, picks a
 * RequestManager subclass by the (command set, command) pair, and passes this mediator to it so
 * the handler can read those fields. The handler then runs under RequestManager.lock with the
 * shared byte buffers given at construction. Exit and Dispose commands first stop the session
 * recorder and print its log. An unknown pair is logged and raises UnsupportedOperationException
 * before anything runs.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.SessionRecorder;

import java.io.IOException;

import jdwp.CommandSets;
import jdwp.Misc;

/**
 * Routes each command to a handler and holds the header of the packet currently being processed.
 */
public class RequestMediator implements Misc, CommandSets {

	/**
	 * Length taken from the packet header of the current request or reply.
	 */
	public int length;
	/**
	 * Identifier of the current packet, which each handler gets again as requestId.
	 */
	public int reqId;
	/**
	 * False after dispatchRequest and true after dispatchReply, so it tells which header the other
	 * fields describe.
	 */
	public boolean isReply;
	public int cmdSet;
	public int cmd;
	/**
	 * Only dispatchReply sets this, so after a request it still holds the last reply's code, or 0
	 * if no reply has been seen.
	 */
	public short errorCode;
	/**
	 * Buffers shared by every command, passed to each handler's manageRequest and to the Reply
	 * objects the handlers build.
	 */
	public byte[][] bufs;

	/**
	 * Keeps the buffer array without copying it, so the handlers work on the same array the caller
	 * owns.
	 */
	public RequestMediator(byte[][] bufs) {
		this.bufs = bufs;
	}
	
	/**
	 * The header fields are stored before any handler is built, because each handler receives this
	 * mediator and can read them. Choosing, checking and running a handler all happen within this
	 * one call.
	 */
	public final void dispatchRequest(int length,int reqId,int cmdSet,int cmd) throws IOException {
		this.length = length;
		this.reqId = reqId;
		this.isReply = false;
		this.cmdSet = cmdSet;
		this.cmd = cmd;
		RequestManager reqMgr = null;
		// Set only for Exit and Dispose, which end the session.
		boolean stopRecording = false;

		// The outer switch selects the command set and the inner switch selects the command within
		// it. Any pair that is not listed leaves reqMgr null.
		switch(cmdSet) {
		case VirtualMachine.ID :
			switch(cmd){
			case VirtualMachine.Version :
				reqMgr = new VersionRequestManager(this);
				break;
			case VirtualMachine.ClassBySignature :
				reqMgr = new ClassBySignatureRequestManager(this);
				break;
			case VirtualMachine.AllClasses :
				reqMgr = new AllClassesRequestManager(this);
				break;
			case VirtualMachine.AllThreads :
				reqMgr = new AllThreadsRequestManager(this);
				break;
			case VirtualMachine.IDSizes:
				reqMgr = new IDSizeRequestManager(this);
				break;
			case VirtualMachine.Capabilities :
				reqMgr = new VMCapabilitiesRequestManager(this);
				break;
			case VirtualMachine.CreateString :
				reqMgr = new VMCreateStringRequestManager(this);
				break;
			case VirtualMachine.Suspend :
				reqMgr = new VMSuspendRequestManager(this);
				break;
			case VirtualMachine.Resume :
				reqMgr = new VMResumeRequestManager(this);
				break;
			// Marks the session's end, so the recorder is stopped before the handler runs.
			case VirtualMachine.Exit :
				reqMgr = new VMExitRequestManager(this);
				stopRecording = true;
				break;
			case VirtualMachine.Dispose :
				reqMgr = new DisposeRequestManager(this);
				stopRecording = true;
				break;
			case VirtualMachine.HoldEvents :
				// One handler class serves both commands, and the boolean tells it whether to hold
				// events (true) or release them (false).
				reqMgr = new VMHoldOrReleaseEvents(this, true);
				break;
			case VirtualMachine.ReleaseEvents :
				reqMgr = new VMHoldOrReleaseEvents(this, false);
				break;
			case VirtualMachine.Capabilities_New :
				reqMgr = new CapabilitiesNewRequestManager(this);
				break;
			case VirtualMachine.DisposeObjects :
				reqMgr = new VMDisposeObjectsRequestManager(this);
				break;
			// This command ID is a constant inherited from the implemented interfaces rather than
			// a member of VirtualMachine, and it is handled by VMClasspaths.
			case VMClassPathsCommandID :
				reqMgr = new VMClasspaths(this);
				break;
			}
			break;
		case ClassLoaderReferenceCommandSetID :
			switch(cmd){
			case VisibleClassesCommandID :
				reqMgr = new VisibleClassesForLoaderRequestManager(this);
				break;
			}
			break;
		case ReferenceType.ID :
			switch(cmd){
			case ReferenceType.Signature :
				reqMgr = new ReferenceSignatureRequestManager(this);
				break;
			case ReferenceType.ClassLoader :
				reqMgr = new ReferenceClassLoaderRequestManager(this);
				break;
			case ReferenceType.Modifiers :
				reqMgr = new ReferenceModifiersRequestManager(this);
				break;
			case ReferenceType.Fields :
				reqMgr = new ReferenceFieldsRequestManager(this);
				break;
			case ReferenceType.Methods :
				reqMgr = new ReferenceMethodsRequestManager(this);
				break;
			case ReferenceType.GetValues :
				reqMgr = new ReferenceGetValuesRequestManager(this);
				break;
			case ReferenceType.SourceFile :
				reqMgr = new ReferenceSourceFileRequestManager(this);
				break;
			case ReferenceType.Interfaces :
				reqMgr = new ReferenceInterfacesRequestManager(this);
				break;
			case ReferenceType.ClassObject :
				reqMgr = new ReferenceClassObject(this);
				break;
			}
			break;
		case ClassType.ID :
			switch(cmd){
			case ClassType.Superclass :
				reqMgr = new ClassSuperClassRequestManager(this);
				break;
			case ClassType.SetValues :
				reqMgr = new ClassSetValues(this);
				break;
			case ClassType.InvokeMethod :
				reqMgr = new ClassInvokeMethodRequestManager(this);
				break;
			case ClassType.NewInstance :
				reqMgr = new ClassInvokeMethodRequestManager(this);
				break;
			}
			break;
		case ArrayType.ID :
			switch(cmd){
			case ArrayType.NewInstance :
				reqMgr = new ArrayNewInstanceRequestManager(this);
				break;
			}
			break;
		case Method.ID :
			switch(cmd){
			case Method.LineTable :
				reqMgr = new MethodLineTableRequestManager(this);
				break;
			case Method.VariableTable :
				reqMgr = new MethodVariableTableRequestManager(this);
				break;
			case Method.IsObsolete :
				reqMgr = new MethodIsObsolete(this);
				break;
			}
			break;
		case ObjectReference.ID :
			switch(cmd){
			case ObjectReference.ReferenceType :
				reqMgr = new ObjectRefTypeRequestManager(this);
				break;
			case ObjectReference.GetValues :
				reqMgr = new ObjectGetValuesRequestManager(this);
				break;
			case ObjectReference.SetValues :
				reqMgr = new ObjectSetValues(this);
				break;
			case ObjectReference.InvokeMethod :
				reqMgr = new ObjectInvokeMethodRequestManager(this);
				break;
			case ObjectReference.DisableCollection :
				reqMgr = new ObjectDisableCollectionRequestManager(this);
				break;
			case ObjectReference.EnableCollection :
				reqMgr = new ObjectEnableCollectionRequestManager(this);
				break;
			case ObjectReference.IsCollected :
				reqMgr = new IsCollectedRequestManager(this);
				break;
			}
			break;
		case String.ID :
			switch(cmd){
			case String.Value :
				reqMgr = new StringValueRequestManager(this);
				break;
			}
			break;
		case ThreadReference.ID :
			switch(cmd){
			case ThreadReference.Name :
				reqMgr = new ThreadNameRequestManager(this);
				break;
			case ThreadReference.Suspend :
				reqMgr = new ThreadSuspendRequestManager(this);
				break;
			case ThreadReference.Resume :
				reqMgr = new ThreadResumeRequestManager(this);
				break;
			case ThreadReference.Status :
				reqMgr = new ThreadStatusRequestManager(this);
				break;
			case ThreadReference.ThreadGroup :
				reqMgr = new ThreadGroupRequestManager(this);
				break;
			case ThreadReference.Frames :
				reqMgr = new ThreadFramesRequestManager(this);
				break;
			case ThreadReference.FrameCount :
				reqMgr = new ThreadFrameCountManager(this);
				break;
			case ThreadReference.Stop :
				reqMgr = new ThreadStop(this);
				break;
			case ThreadReference.SuspendCount :
				reqMgr = new ThreadSuspendCountRequestManager(this);
				break;
			}
			break;
		case ThreadGroupReference.ID :
			switch(cmd){
			case ThreadGroupReference.Name :
				reqMgr = new ThreadGroupNameRequestManager(this);
				break;
			case ThreadGroupReference.Parent :
				reqMgr = new ThreadGroupParentRequestManager(this);
				break;
			}
			break;
		case ArrayReference.ID :
			switch(cmd){
			case ArrayReference.Length :
				reqMgr = new ArrayLengthRequestManager(this);
				break;
			case ArrayReference.GetValues :
				reqMgr = new ArrayGetValuesRequestManager(this);
				break;
			case ArrayReference.SetValues :
				reqMgr = new ArraySetValues(this);
				break;
			}
			break;
		case EventRequest.ID :
			switch(cmd){
			case EventRequest.Set :
				reqMgr = new EventRequestSetRequestManager(this);
				break;
			case EventRequest.Clear :
				reqMgr = new EventRequestClearRequestManager(this);
				break;
			case EventRequest.ClearAllBreakpoints :
				reqMgr = new EventRequestClearAllBreakpointsRequestManager(this);
				break;
			}
			break;
		case StackFrame.ID :
			switch(cmd){
			case StackFrame.GetValues :
				reqMgr = new FrameGetValuesRequestManager(this);
				break;
			case StackFrame.SetValues :		
				reqMgr = new FrameSetValues(this);
				break;
			case StackFrame.ThisObject :
				reqMgr = new FrameThisObjectRequestManager(this);
				break;
			case StackFrame.PopFrames :
				reqMgr = new FramePopFramesRequestManager(this);
				break;
			}
			break;
		case ClassObjectReference.ID :
			switch(cmd){
			case ClassObjectReference.ReflectedType :
				reqMgr = new ClassObjectReflectedType(this);
				break;
			}
			break;
		// Unknown command sets fall through with reqMgr still null.
		default :
		}
		// Unsupported pairs fail here, before the lock is taken and before the recorder is
		// touched, so no reply is sent for them.
		if(reqMgr==null){
			DebugThread.debug("Unsupported request in header: " + cmdSet + '.' + cmd);
			throw new UnsupportedOperationException();
		}

		// Stopping the recorder and handling the request share one lock with any other code that
		// synchronizes on RequestManager.lock, so they cannot interleave with it.
		synchronized(RequestManager.lock){
			SessionRecorder recorder = DebugThread.INSTANCE.recorder;
			// The recorder can be absent, so it is checked for null. The log is printed before the
			// ending command runs, so it covers the session up to this command.
			if(stopRecording && recorder!=null){
				recorder.stop();
				DebugThread.debug("Logging this debugging session...");
				DebugThread.debug(recorder.getLog());
			}
			// The handler reads its arguments from bufs and builds and sends its own reply.
			reqMgr.manageRequest(reqId,length,bufs);
			DebugThread.debug("Request " + cmdSet + '.' + cmd + " is: " + reqMgr);
		}
	}

	/**
	 * Records the reply header and logs a message; no handler is chosen and nothing is sent back.
	 */
	public final void dispatchReply(int length,int reqId,short errorCode) throws IOException{
		this.length = length;
		this.reqId = reqId;
		this.isReply = true;
		this.errorCode = errorCode;
		DebugThread.debug("The debugger is replying a JVM event (strange)...");
	}

}
