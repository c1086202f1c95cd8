/*
 * Stand-in for the embedded VM's natives of EventAndRequestState (see Launcher): what the agent's
 * request managers read and change in the VM, answered from the model (Model). Error returns follow
 * the callers' switches.
 */
package hostvm;

import static hostvm.Model.TYPES;

import hostvm.Model.Field;
import hostvm.Model.Frame;
import hostvm.Model.Method;
import hostvm.Model.Obj;
import hostvm.Model.Thrd;
import hostvm.Model.Type;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jdwp.Value;

public final class EventAndRequestStateNatives {

    private static final int CLASS_STATUS = 7; // verified, prepared, initialized

    private EventAndRequestStateNatives() {
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Method method(int classID, int methodIdx) {
        Type t = Model.type(classID);
        return t == null || methodIdx < 0 || methodIdx >= t.methods.length ? null : t.methods[methodIdx];
    }

    private static Field field(int classID, int fieldIdx) {
        Type t = Model.type(classID);
        return t == null || fieldIdx < 0 || fieldIdx >= t.fields.length ? null : t.fields[fieldIdx];
    }

    private static Frame frame(Thrd t, long frameID) {
        for (Frame f : t.frames) {
            if (f.id == frameID) {
                return f;
            }
        }
        return null;
    }

    private static void split(long value, int[] into, int from) {
        into[from] = (int) (value >>> 32);
        into[from + 1] = (int) value;
    }

    // ---- Threads ----

    public static int[] allThreadsIds() {
        List<Integer> ids = new ArrayList<>();
        for (Thrd t : Model.threads) {
            if (!t.dead) {
                ids.add(t.id);
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    public static int getThreadStatus(int threadID) {
        Thrd t = Model.thread(threadID);
        return t == null ? -1 : (t.dead ? 0 : 1) | (t.suspend > 0 ? 8 : 0);
    }

    public static int getThreadNameID(int threadID) {
        Thrd t = Model.thread(threadID);
        return t == null ? -1 : t.name;
    }

    public static int getThreadPriority(int threadID) {
        return Model.thread(threadID) == null ? -1 : Thread.NORM_PRIORITY;
    }

    public static int getSuspendCount(int threadID) {
        Thrd t = Model.thread(threadID);
        return t == null ? -1 : t.suspend;
    }

    public static int suspendThread(int threadID) {
        if (Model.obj(threadID) == null) {
            return -1;
        }
        Thrd t = Model.thread(threadID);
        if (t == null) {
            return -2;
        }
        t.suspend++;
        return 0;
    }

    public static boolean resumeThread(int threadID) {
        Thrd t = Model.thread(threadID);
        if (t != null && t.suspend > 0) {
            t.suspend--;
        }
        return t != null;
    }

    public static void suspendVM() {
        for (Thrd t : Model.threads) {
            t.suspend++;
        }
    }

    public static void resumeVM() {
        for (Thrd t : Model.threads) {
            if (t.suspend > 0) {
                t.suspend--;
            }
        }
    }

    public static void holdEvents(boolean hold) {
        Model.held = hold;
    }

    public static boolean urgentEvent() {
        return false;
    }

    public static int throwException(int threadID, int throwable) {
        Thrd t = Model.thread(threadID);
        if (t == null || t.dead) {
            return -1;
        }
        t.pending = throwable;
        return 0;
    }

    // ---- Frames ----

    public static int getNbStackFrames(int threadID) {
        Thrd t = Model.thread(threadID);
        return t == null ? -1 : t.frames.size();
    }

    public static int getFrames(int threadID, long[] frames, int startFrame, int count) {
        Thrd t = Model.thread(threadID);
        if (t == null) {
            return -1;
        }
        int n = 0;
        for (int i = t.frames.size() - 1 - startFrame; i >= 0 && n < count; i--, n++) {
            Frame f = t.frames.get(i);
            long[] frame = { f.id, 1, Model.DEMO, Model.DEMO, f.method, f.pc };
            System.arraycopy(frame, 0, frames, n * 6, 6);
        }
        return n;
    }

    public static int getValueByStackFrame(int threadID, long frameID, int slot, int sigbyte, boolean signed,
            int[] returnValue) {
        Thrd t = Model.thread(threadID);
        if (t == null) {
            return -1;
        }
        Frame f = frame(t, frameID);
        if (f == null) {
            return -2;
        }
        Method m = TYPES[Model.DEMO].methods[f.method];
        if (sigbyte == -1) { // this object
            returnValue[0] = 'L';
            returnValue[2] = (m.mods & Model.STATIC) != 0 ? 0 : (int) f.locals[0];
            return 0;
        }
        if (slot < 0 || slot >= f.locals.length) {
            return -3;
        }
        returnValue[0] = Model.tag(String.valueOf((char) sigbyte), f.locals[slot]);
        split(f.locals[slot], returnValue, 1);
        return 0;
    }

    public static int setValueByStackFrame(int threadID, long frameID, int slot, byte tag, long value) {
        Thrd t = Model.thread(threadID);
        if (t == null) {
            return -1;
        }
        Frame f = frame(t, frameID);
        if (f == null) {
            return -2;
        }
        if (slot < 0 || slot >= f.locals.length) {
            return -3;
        }
        f.locals[slot] = value;
        return 0;
    }

    public static int popFrames(int threadID, long frameID) {
        Thrd t = Model.thread(threadID);
        if (t == null) {
            return -1;
        }
        Frame f = frame(t, frameID);
        int index = t.frames.indexOf(f);
        if (index < 1) {
            return -2;
        }
        while (t.frames.size() > index) {
            t.frames.remove(index);
        }
        t.top().stage = 0;
        return 0;
    }

    // ---- Types ----

    public static int[] allClassesIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].loaded) {
                ids.add(i);
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    public static int[] getTypeIDFromName(char[] name) {
        String n = new String(name);
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].loaded && TYPES[i].name().equals(n)) {
                return new int[] { i };
            }
        }
        return new int[0];
    }

    public static byte[] getTypeSignatureByTypeID(int typeID) {
        Type t = Model.type(typeID);
        return t == null ? null : utf8(t.sig);
    }

    public static byte getTypeTag(int typeID) {
        Type t = Model.type(typeID);
        return t == null ? 0 : t.tag;
    }

    public static int getTypeModBits(int typeID) {
        Type t = Model.type(typeID);
        return t == null ? 0 : t.mods;
    }

    public static int getInitializationStatus(int typeID) {
        return Model.type(typeID) == null ? 0 : CLASS_STATUS;
    }

    public static int getClassLoaderByTypeID(int typeID) {
        return Model.type(typeID) == null ? -1 : 0;
    }

    public static int getClassObjectByTypeID(int typeID) {
        Type t = Model.type(typeID);
        if (t == null) {
            return -1;
        }
        if (t.classObject == 0) {
            Obj o = new Obj(Model.OBJECT);
            o.reflected = typeID;
            t.classObject = Model.add(o);
        }
        return t.classObject;
    }

    public static int getTypeIDFromClassObject(int classObjectId) {
        Obj o = Model.obj(classObjectId);
        return o == null || Model.type(o.reflected) == null ? -1 : o.reflected;
    }

    public static int getSuperClass(int classID) {
        Type t = Model.type(classID);
        return t == null ? -2 : t.superclass;
    }

    public static int[] getInterfacesLocally(int classID) {
        Type t = Model.type(classID);
        return t == null ? null : t.interfaces;
    }

    public static int sourceFile(int classID) {
        Type t = Model.type(classID);
        if (t == null) {
            return -1;
        }
        String name = t.name();
        return Model.intern(name.substring(name.lastIndexOf('/') + 1) + ".java");
    }

    public static String getInternalName(int typeID) {
        return typeID >= 0 && typeID < Model.names.size() ? Model.names.get(typeID) : null;
    }

    // ---- Methods and fields ----

    public static int getNbMethodsLocally(int classID) {
        Type t = Model.type(classID);
        return t == null ? -1 : t.methods.length;
    }

    public static byte[] getMethodName(int classID, int methodIdx) {
        return utf8(method(classID, methodIdx).name);
    }

    public static byte[] getMethodSignature(int classID, int methodIdx) {
        return utf8(method(classID, methodIdx).sig);
    }

    public static int getMethodModBits(int classID, int methodIdx) {
        return method(classID, methodIdx).mods;
    }

    public static int nbLines(int classID, int methodIdx) {
        Method m = method(classID, methodIdx);
        return m == null ? -1 : m.lines == null ? -2 : m.lines.length;
    }

    public static int lineTable(int classID, int methodIdx, long[] lines) {
        Method m = method(classID, methodIdx);
        lines[0] = 0;
        lines[1] = m.lines.length - 1;
        for (int i = 0; i < m.lines.length; i++) {
            lines[2 + 2 * i] = i;
            lines[3 + 2 * i] = m.lines[i];
        }
        return m.lines.length;
    }

    public static int[] getSlotsAndArgsInfosByMethod(int classID, int methodIdx) {
        Method m = method(classID, methodIdx);
        return m == null ? new int[2] : new int[] { m.argCnt, m.vars.length / 5 };
    }

    public static long[] variableTable(int classID, int methodID) {
        Method m = method(classID, methodID);
        return m == null || m.lines == null ? null : m.vars;
    }

    public static int getNbFieldsLocally(int classID) {
        Type t = Model.type(classID);
        return t == null ? -1 : t.fields.length;
    }

    public static byte[] getFieldName(int classID, int fieldIdx) {
        return utf8(field(classID, fieldIdx).name);
    }

    public static byte[] getFieldSignature(int classID, int fieldIdx) {
        return utf8(field(classID, fieldIdx).sig);
    }

    public static int getFieldModBits(int classID, int fieldIdx) {
        return field(classID, fieldIdx).mods;
    }

    public static int getFieldValue(int objectID, int classID, int fieldIdx, int[] values) {
        Field f = field(classID, fieldIdx);
        if (f == null) {
            return -1;
        }
        long value;
        if ((f.mods & Model.STATIC) != 0) {
            value = TYPES[classID].statics[fieldIdx];
        } else {
            Obj o = Model.obj(objectID);
            if (o == null || o.fields == null || !Model.isSubclass(o.type, classID)) {
                return -2;
            }
            value = o.fields[fieldIdx];
        }
        values[0] = Model.tag(f.sig, value);
        split(value, values, 1);
        return 0;
    }

    public static int setFieldValue(int objectID, int classID, int fieldIdx, long value) {
        Field f = field(classID, fieldIdx);
        if (f == null) {
            return -1;
        }
        if ((f.mods & Model.STATIC) != 0) {
            TYPES[classID].statics[fieldIdx] = Model.narrow(f.sig, value);
            return 0;
        }
        Obj o = Model.obj(objectID);
        if (o == null || o.fields == null || !Model.isSubclass(o.type, classID)) {
            return -2;
        }
        o.fields[fieldIdx] = Model.narrow(f.sig, value);
        return 0;
    }

    // ---- Objects, strings and arrays ----

    public static int getType(int objectID) {
        Obj o = Model.obj(objectID);
        return o == null ? -1 : o.type;
    }

    public static int getID(Object o) {
        return Model.foreign.computeIfAbsent(o, k -> Model.newObject(Model.OBJECT, false));
    }

    public static boolean isValidObjectID(int objID) {
        return Model.obj(objID) != null;
    }

    public static int disableCollection(int objectID) {
        Obj o = Model.obj(objectID);
        if (o == null) {
            return -1;
        }
        o.disabled++;
        return 0;
    }

    public static int enableCollection(int objectID) {
        Obj o = Model.obj(objectID);
        if (o == null) {
            return -1;
        }
        if (o.disabled > 0) {
            o.disabled--;
        }
        return 0;
    }

    /** The debugger no longer holds the object: one that only it made is collected, unless kept. */
    public static void disposeObject(int objID) {
        Obj o = Model.obj(objID);
        if (o != null && o.temp && o.disabled == 0) {
            o.collected = true;
        }
    }

    public static int createString(byte[] str, int startIndex, int end) {
        return Model.newString(new String(str, startIndex, end - startIndex, StandardCharsets.UTF_8), true);
    }

    public static int getStringLength(int stringID) {
        Obj o = Model.obj(stringID);
        return o == null || o.str == null ? -1 : utf8(o.str).length;
    }

    public static boolean getStringChars(int stringID, byte[] str, int startIndex) {
        Obj o = Model.obj(stringID);
        if (o == null || o.str == null) {
            return false;
        }
        byte[] bytes = utf8(o.str);
        System.arraycopy(bytes, 0, str, startIndex, bytes.length);
        return true;
    }

    private static Obj array(int arrayID) {
        Obj o = Model.obj(arrayID);
        return o == null || o.elems == null ? null : o;
    }

    public static int getArrayLength(int arrayID) {
        Obj o = array(arrayID);
        return o == null ? -1 : o.elems.length;
    }

    public static int getArrayValues(int arrayID, int firstIndex, int length, int[] values) {
        Obj o = array(arrayID);
        if (o == null) {
            return -2;
        }
        if (firstIndex < 0 || length < 0 || firstIndex + length > o.elems.length) {
            return -1;
        }
        String component = TYPES[o.type].sig.substring(1);
        boolean objects = component.charAt(0) == 'L' || component.charAt(0) == '[';
        values[0] = objects ? 'L' : component.charAt(0);
        values[1] = length;
        int n = 2;
        for (int i = firstIndex; i < firstIndex + length; i++) {
            if (objects) {
                values[n++] = Model.tag(component, o.elems[i]);
            }
            split(o.elems[i], values, n);
            n += 2;
        }
        return n;
    }

    public static int setArrayValue(int arrayID, int index, long value) {
        Obj o = array(arrayID);
        if (o == null) {
            return -2;
        }
        if (index < 0 || index >= o.elems.length) {
            return -1;
        }
        o.elems[index] = value;
        return 0;
    }

    public static int newArray(int arrayTypeID, int length) {
        Type t = Model.type(arrayTypeID);
        if (t == null || t.tag != 3 || length < 0) {
            return -1;
        }
        Obj o = new Obj(arrayTypeID);
        o.temp = true;
        o.elems = new long[length];
        return Model.add(o);
    }

    // ---- Invocation ----

    public static int invokeMethod(int objectID, int threadID, int classID, int methodID, byte[] values,
            long[] retval) {
        Thrd t = Model.thread(threadID);
        if (t == null) {
            return -4;
        }
        if (t.suspend == 0) {
            return -5;
        }
        if (Model.type(classID) == null) {
            return -2;
        }
        Method m = method(classID, methodID);
        if (m == null) {
            return -3;
        }
        List<Long> args = new ArrayList<>();
        Value v = new Value();
        int off = 0;
        while (off < values.length) {
            off = Value.get(v, values, off);
            args.add(v.data);
        }
        if (m.name.equals("<init>")) {
            int object = Model.newObject(classID, true);
            if (classID == Model.DEMO) {
                Obj o = Model.obj(object);
                o.fields[Model.NAME] = Model.newString("demo", false);
                o.fields[Model.VALUES] = Model.newValues();
            }
            retval[0] = object;
            return 'L';
        }
        if (classID == Model.DEMO && methodID == Model.ADD) {
            Obj o = Model.obj(objectID);
            if (o == null || o.type != Model.DEMO) {
                return -1;
            }
            retval[0] = (int) (args.get(0) + args.get(1));
            return 'I';
        }
        if (classID == Model.DEMO && methodID == Model.TWICE) {
            retval[0] = 2 * args.get(0).intValue();
            return 'I';
        }
        return -3;
    }
}
