/*
 * The JDWP command sets and commands that RequestMediator routes, by their protocol names and with
 * the ids of Misc. Only RequestMediator implements it: its nested String would hide
 * java.lang.String in a class that uses strings.
 */
package jdwp;

/**
 * Each nested interface is one command set. Its ID is the set's number and every other constant
 * names one command in that set. All of them alias ids defined in Misc, so a number has to change
 * in Misc and not here.
 */
public interface CommandSets extends Misc {

    /**
     * Exit carries a single int, the exit code with which the VM ends after the reply is sent.
     */
    interface VirtualMachine {
        int ID = VMCommandSetID;
        int Version = VersionCommandID;
        int ClassBySignature = ClassBySignatureCommandID;
        int AllClasses = AllClassesCommandID;
        int AllThreads = AllThreadCommandID;
        int Dispose = DisposeCommandID;
        int IDSizes = IdSizeCommandID;
        int Suspend = VMSuspendCommandID;
        int Resume = VMResumeCommandID;
        int Exit = VMExitCommandID;
        int CreateString = VMCreateStringCommandID;
        int Capabilities = VMCapabilitiesCommandID;
        int DisposeObjects = VMDisposeObjectsCommandID;
        int HoldEvents = VMHoldEventsCommandID;
        int ReleaseEvents = VMReleaseEventsCommandID;
        /**
         * Capabilities_New is JDWP's CapabilitiesNew command, kept apart from Capabilities by its
         * name.
         */
        int Capabilities_New = CapabilitiesNewCommandID;
    }

    interface ReferenceType {
        int ID = ReferenceCommandSetID;
        int Signature = ReferenceSignatureCommandID;
        int ClassLoader = ReferenceClassLoaderCommandID;
        int Modifiers = ReferenceModifiersCommandID;
        int Fields = ReferenceFieldsCommandID;
        int Methods = ReferenceMethodsCommandID;
        int GetValues = ReferenceGetValuesCommandID;
        int SourceFile = ReferenceSourceFileCommandID;
        int Interfaces = ReferenceInterfacesCommandID;
        int ClassObject = ReferenceClassObjectCommandID;
    }

    /**
     * InvokeMethod and NewInstance share the request layout that ClassInvokeMethodRequestManager
     * reads.
     */
    interface ClassType {
        int ID = ClassCommandSetID;
        int Superclass = ClassSuperClassCommandID;
        int SetValues = ClassSetValuesCommandID;
        int InvokeMethod = ClassInvokeMethodCommandID;
        int NewInstance = ClassNewInstanceCommandID;
    }

    interface ArrayType {
        int ID = ArrayCommandSetID;
        int NewInstance = ArrayNewInstanceCommandID;
    }

    interface Method {
        int ID = MethodCommandSetID;
        int LineTable = MethodLineTableCommandID;
        int VariableTable = MethodVariableTableCommandID;
        int IsObsolete = MethodIsObsoleteCommandID;
    }

    /**
     * ReferenceType inside this interface is one of this set's commands, not the ReferenceType
     * command set declared above.
     */
    interface ObjectReference {
        int ID = ObjectCommandSetID;
        int ReferenceType = ObjectReferenceTypeCommandID;
        int GetValues = ObjectGetValuesCommandID;
        int SetValues = ObjectSetValuesCommandID;
        int InvokeMethod = ObjectInvokeMethodCommandID;
        int DisableCollection = ObjectDisableCollectionCommandID;
        int EnableCollection = ObjectEnableCollectionCommandID;
        int IsCollected = IsCollectedCommandID;
    }

    interface String {
        int ID = StringCommandSetID;
        int Value = StringValueCommandID;
    }

    /**
     * Stop takes a thread and a throwable object that the thread is to throw.
     */
    interface ThreadReference {
        int ID = ThreadCommandSetID;
        int Name = ThreadNameCommandID;
        int Suspend = ThreadSuspendCommandID;
        int Resume = ThreadResumeCommandID;
        int Status = ThreadStatusCommandID;
        int ThreadGroup = ThreadGroupCommandID;
        int Frames = ThreadFramesCommandID;
        int FrameCount = ThreadFrameCountCommandID;
        int Stop = ThreadStopCommandID;
        int SuspendCount = ThreadSuspendCountCommandID;
    }

    interface ThreadGroupReference {
        int ID = ThreadGroupCommandSetID;
        int Name = ThreadGroupNameCommandID;
        int Parent = ThreadGroupParentCommandID;
    }

    interface ArrayReference {
        int ID = ArrayReferenceCommandSetID;
        int Length = ArrayLengthCommandID;
        int GetValues = ArrayGetValuesCommandID;
        int SetValues = ArraySetValuesCommandID;
    }

    /**
     * Set is read one modifier at a time by the EventModifier classes, and each reader returns the
     * offset of the next modifier. Clear removes one request, and ClearAllBreakpoints removes
     * every breakpoint.
     */
    interface EventRequest {
        int ID = EventRequestCommandSetID;
        int Set = EventReqSetCommandID;
        int Clear = EventReqClearCommandID;
        int ClearAllBreakpoints = EventReqClearAllBreakpointsCommandID;
    }

    interface StackFrame {
        int ID = StackFrameCommandSetID;
        int GetValues = FrameGetValuesCommandID;
        int SetValues = FrameSetValuesCommandID;
        int ThisObject = FrameThisObjectCommandID;
        int PopFrames = FramePopFramesCommandID;
    }

    /**
     * ReflectedType maps a class object back to the reference type it stands for.
     */
    interface ClassObjectReference {
        int ID = ClassObjectCommandSetID;
        int ReflectedType = ReflectedTypeCommandID;
    }
}
