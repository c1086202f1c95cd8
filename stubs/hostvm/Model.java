/*
 * Stand-in for the embedded VM (see Launcher): a small model of one VM running one short program,
 * Demo (src/demo/Demo.java), a step at a time. It holds the types, objects, threads and frames that
 * the natives of EventAndRequestState and EventDispatcher read and change. IDs: a type's JDWP ID is
 * its index + 1, an object's ID is its index + 1 (0 is null), a thread's ID is its object's.
 */
package hostvm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Model {

    static final int OBJECT = 0, STRING = 1, RUNNABLE = 2, THREAD = 3, THROWABLE = 4, ISE = 5, STRINGS = 6,
            INTS = 7, DEMO = 8;
    static final int COUNT = 0, NAME = 1, VALUES = 2;
    static final int INIT = 0, MAIN = 1, ADD = 2, TWICE = 3, RUN = 4;
    static final int PUBLIC = 1, STATIC = 8, RETURNING = -1;

    static final class Field {
        final String name, sig;
        final int mods;

        Field(String name, String sig, int mods) {
            this.name = name;
            this.sig = sig;
            this.mods = mods;
        }
    }

    static final class Method {
        final String name, sig;
        final int mods, argCnt;
        final int[] lines;
        /** codeIndex, name, signature, length, slot: five a variable */
        final long[] vars;

        Method(String name, String sig, int mods, int argCnt, int[] lines, Object... vars) {
            this.name = name;
            this.sig = sig;
            this.mods = mods;
            this.argCnt = argCnt;
            this.lines = lines;
            this.vars = new long[vars.length];
            for (int i = 0; i < vars.length; i++) {
                this.vars[i] = vars[i] instanceof String ? intern((String) vars[i]) : (Integer) vars[i];
            }
        }
    }

    static final class Type {
        final String sig;
        final byte tag;
        final int mods, superclass;
        final int[] interfaces;
        final Field[] fields;
        final Method[] methods;
        final long[] statics;
        boolean loaded = true;
        int classObject;

        Type(String sig, int tag, int mods, int superclass, int[] interfaces, Field[] fields, Method... methods) {
            this.sig = sig;
            this.tag = (byte) tag;
            this.mods = mods;
            this.superclass = superclass;
            this.interfaces = interfaces;
            this.fields = fields;
            this.methods = methods;
            this.statics = new long[fields.length];
        }

        String name() {
            return sig.charAt(0) == 'L' ? sig.substring(1, sig.length() - 1) : sig;
        }
    }

    static final class Obj {
        final int type;
        String str;
        long[] elems;
        long[] fields;
        Thrd thread;
        int reflected = -1;
        boolean temp, collected;
        int disabled;

        Obj(int type) {
            this.type = type;
        }
    }

    static final class Frame {
        final int id = ++frameIds, method;
        final long[] locals;
        int pc;
        /** How far the current line has gone: 0 at its start, RETURNING once the method has exited. */
        int stage;
        long ret;

        Frame(int method, long... args) {
            this.method = method;
            locals = new long[TYPES[DEMO].methods[method].vars.length / 5];
            System.arraycopy(args, 0, locals, 0, args.length);
        }

        int line() {
            return TYPES[DEMO].methods[method].lines[pc];
        }
    }

    static final class Thrd {
        final int id, name;
        final List<Frame> frames = new ArrayList<>();
        int suspend, pending, thrown;
        long target;
        boolean dead;

        Thrd(String name) {
            this.name = newString(name, false);
            Obj o = new Obj(THREAD);
            o.thread = this;
            id = add(o);
            threads.add(this);
        }

        Frame top() {
            return frames.get(frames.size() - 1);
        }
    }

    /** One event that the program raises, before the requests' modifiers look at it. */
    static final class Ev {
        final int kind;
        final Thrd thread;
        int method, clazz = DEMO, depth, line;
        long pc;
        int fieldType, field, object, valTag, exClass;
        long value;

        Ev(int kind, Thrd thread) {
            this.kind = kind;
            this.thread = thread;
            if (thread != null && !thread.frames.isEmpty()) {
                Frame f = thread.top();
                method = f.method;
                pc = f.pc;
                depth = thread.frames.size();
                line = f.line();
                object = (TYPES[DEMO].methods[method].mods & STATIC) != 0 ? 0 : (int) f.locals[0];
            }
        }
    }

    static final int SINGLE_STEP = 1, BREAKPOINT = 2, EXCEPTION = 4, THREAD_START = 6, THREAD_DEATH = 7,
            CLASS_PREPARE = 8, CLASS_UNLOAD = 9, FIELD_ACCESS = 20, FIELD_MODIFICATION = 21, METHOD_ENTRY = 40,
            METHOD_EXIT = 41, VM_DEATH = 99;

    static final List<String> names = new ArrayList<>();
    static final List<Obj> objects = new ArrayList<>();
    static final Map<Object, Integer> foreign = new IdentityHashMap<>();
    static final List<Thrd> threads = new ArrayList<>();
    static int frameIds;
    static boolean vmStartPending, held, vmDead;
    static final List<Ev> raised = new ArrayList<>();

    static final Type[] TYPES = {
        new Type("Ljava/lang/Object;", 1, PUBLIC, -1, new int[0], new Field[0], new Method("<init>", "()V", PUBLIC, 1, null)),
        new Type("Ljava/lang/String;", 1, PUBLIC | 0x10, OBJECT, new int[0], new Field[0]),
        new Type("Ljava/lang/Runnable;", 2, PUBLIC | 0x600, -1, new int[0], new Field[0],
                new Method("run", "()V", PUBLIC | 0x400, 1, null)),
        new Type("Ljava/lang/Thread;", 1, PUBLIC, OBJECT, new int[] { RUNNABLE }, new Field[0],
                new Method("<init>", "(Ljava/lang/Runnable;Ljava/lang/String;)V", PUBLIC, 3, null)),
        new Type("Ljava/lang/Throwable;", 1, PUBLIC, OBJECT, new int[0], new Field[0],
                new Method("<init>", "()V", PUBLIC, 1, null)),
        new Type("Ljava/lang/IllegalStateException;", 1, PUBLIC, THROWABLE, new int[0], new Field[0],
                new Method("<init>", "()V", PUBLIC, 1, null)),
        new Type("[Ljava/lang/String;", 3, PUBLIC | 0x10, OBJECT, new int[0], new Field[0]),
        new Type("[I", 3, PUBLIC | 0x10, OBJECT, new int[0], new Field[0]),
        new Type("LDemo;", 1, PUBLIC, OBJECT, new int[] { RUNNABLE },
                new Field[] { new Field("count", "I", STATIC), new Field("name", "Ljava/lang/String;", 0),
                    new Field("values", "[I", 0) },
                new Method("<init>", "()V", PUBLIC, 1, new int[] { 6, 7 }, 0, "this", "LDemo;", 2, 0),
                new Method("main", "([Ljava/lang/String;)V", PUBLIC | STATIC, 1, new int[] { 10, 11, 12, 13, 14 },
                        0, "args", "[Ljava/lang/String;", 5, 0, 1, "d", "LDemo;", 4, 1),
                new Method("add", "(II)I", 0, 3, new int[] { 16 },
                        0, "this", "LDemo;", 1, 0, 0, "a", "I", 1, 1, 0, "b", "I", 1, 2),
                new Method("twice", "(I)I", STATIC, 1, new int[] { 18 }, 0, "x", "I", 1, 0),
                new Method("run", "()V", PUBLIC, 1, new int[] { 21 }, 0, "this", "LDemo;", 1, 0)),
    };

    static final Thrd main;

    static {
        TYPES[ISE].loaded = false;
        main = new Thrd("main");
        Obj args = new Obj(STRINGS);
        args.elems = new long[0];
        main.frames.add(new Frame(MAIN, add(args)));
    }

    private Model() {
    }

    static int intern(String s) {
        int i = names.indexOf(s);
        if (i < 0) {
            names.add(s);
            i = names.size() - 1;
        }
        return i;
    }

    static int add(Obj o) {
        objects.add(o);
        return objects.size();
    }

    static Obj obj(int id) {
        Obj o = id > 0 && id <= objects.size() ? objects.get(id - 1) : null;
        return o == null || o.collected ? null : o;
    }

    static Type type(int id) {
        return id >= 0 && id < TYPES.length && TYPES[id].loaded ? TYPES[id] : null;
    }

    static Thrd thread(int id) {
        Obj o = obj(id);
        return o == null ? null : o.thread;
    }

    static int newString(String s, boolean temp) {
        Obj o = new Obj(STRING);
        o.str = s;
        o.temp = temp;
        return add(o);
    }

    static int newObject(int type, boolean temp) {
        Obj o = new Obj(type);
        o.temp = temp;
        o.fields = new long[TYPES[type].fields.length];
        if (type == INTS || type == STRINGS) {
            o.elems = new long[0];
        }
        return add(o);
    }

    /** A new {1, 2, 3}, as Demo's values start. */
    static int newValues() {
        Obj values = new Obj(INTS);
        values.elems = new long[] { 1, 2, 3 };
        return add(values);
    }

    /** The JDWP tag of a value of the given signature: an object's tag comes from its type. */
    static byte tag(String sig, long value) {
        char c = sig.charAt(0);
        Obj o = obj((int) value);
        if ((c != 'L' && c != '[') || o == null) {
            return (byte) c;
        }
        if (o.thread != null) {
            return 't';
        }
        if (o.reflected >= 0) {
            return 'c';
        }
        return o.type == STRING ? (byte) 's' : TYPES[o.type].tag == 3 ? (byte) '[' : (byte) 'L';
    }

    /** A value that a debugger sent in the field's own size, in the high-order bytes of 8. */
    static long narrow(String sig, long value) {
        int size = jdwp.Value.sizeof(sig.charAt(0));
        long v = value >> (64 - 8 * size);
        return sig.charAt(0) == 'C' ? v & 0xFFFF : v;
    }

    static boolean isSubclass(int type, int of) {
        for (int t = type; t >= 0; t = TYPES[t].superclass) {
            if (t == of) {
                return true;
            }
        }
        return false;
    }

    /** The host's Thread.activeCount(): the program threads that are alive. */
    public static int activeCount() {
        int n = 0;
        for (Thrd t : threads) {
            n += t.dead ? 0 : 1;
        }
        // Unlike Thread.activeCount(), which estimates the live threads in the calling thread's
        // thread group, this counts only the model's program threads that are not dead, and it
        // gives 0 once vmDead is set, even if some of those threads were never marked dead.
        return vmDead ? 0 : n;
    }

    // ---- The program ----------------------------------------------------------------------------

    private static Ev raise(int kind, Thrd t) {
        Ev e = new Ev(kind, t);
        raised.add(e);
        return e;
    }

    /** Raises a field event; a modification writes the value on the thread's next step. */
    private static void watch(int kind, Thrd t, int field, long object, long value) {
        Ev e = raise(kind, t);
        e.fieldType = DEMO;
        e.field = field;
        e.object = (int) object;
        e.value = value;
        e.valTag = tag(TYPES[DEMO].fields[field].sig, value);
        t.top().stage++;
    }

    private static void write(int field, long object, long value) {
        if (object == 0) {
            TYPES[DEMO].statics[field] = value;
        } else {
            obj((int) object).fields[field] = value;
        }
    }

    private static void call(Thrd t, int method, long... args) {
        if (!t.frames.isEmpty()) {
            t.top().stage++;
        }
        t.frames.add(new Frame(method, args));
        raise(METHOD_ENTRY, t);
    }

    /** Returns the value: the method exits now, and its frame goes on the thread's next step. */
    private static void ret(Thrd t, long value) {
        t.top().ret = value;
        t.top().stage = RETURNING;
        raise(METHOD_EXIT, t);
    }

    private static void next(Frame f) {
        f.pc++;
        f.stage = 0;
    }

    private static void die(Thrd t) {
        t.frames.clear();
        t.dead = true;
        raise(THREAD_DEATH, t);
    }

    /** Throws the exception where the thread stands; no frame catches it, and the next step ends the thread. */
    private static void throwUncaught(Thrd t, int exception) {
        Ev e = raise(EXCEPTION, t);
        e.value = exception;
        e.exClass = obj(exception).type;
        t.thrown = exception;
        t.pending = 0;
    }

    /** The uncaught exception ends the thread; the exception class goes with it. */
    private static void uncaught(Thrd t) {
        int type = obj(t.thrown).type;
        System.err.println("Exception in thread \"" + obj(t.name).str + "\" " + TYPES[type].name().replace('/', '.'));
        die(t);
        if (type == ISE) {
            TYPES[ISE].loaded = false;
            obj(t.thrown).collected = true;
            raise(CLASS_UNLOAD, null).clazz = ISE;
        }
    }

    /** Moves the thread one step: a line, a call or a return; the events it raises go to raised. */
    static void step(Thrd t) {
        if (t.thrown != 0) {
            uncaught(t);
            return;
        }
        if (t.pending != 0) {
            throwUncaught(t, t.pending);
            return;
        }
        if (t.frames.isEmpty()) {
            call(t, RUN, t.target);
            return;
        }
        Frame f = t.top();
        long self = f.locals[0];
        if (f.stage == RETURNING) {
            t.frames.remove(f);
            if (t.frames.isEmpty()) {
                die(t);
                return;
            }
            t.top().ret = f.ret;
        } else {
            line(t, f, self);
        }
        if (!t.dead && t.thrown == 0) {
            if (t.top().stage == 0) {
                raise(BREAKPOINT, t);
            }
            raise(SINGLE_STEP, t);
        }
    }

    /** One step of the line that the frame stands on, as Demo.java has it. */
    private static void line(Thrd t, Frame f, long self) {
        switch (f.method * 10 + f.pc) {
        case INIT * 10: // name = "demo"
            if (f.stage == 0) {
                f.ret = newString("demo", false);
                watch(FIELD_MODIFICATION, t, NAME, self, f.ret);
            } else {
                write(NAME, self, f.ret);
                next(f);
            }
            break;
        case INIT * 10 + 1: // values = {1, 2, 3}
            if (f.stage == 0) {
                f.ret = newValues();
                watch(FIELD_MODIFICATION, t, VALUES, self, f.ret);
            } else {
                write(VALUES, self, f.ret);
                ret(t, self);
            }
            break;
        case MAIN * 10: // Demo d = new Demo();
            if (f.stage == 0) {
                call(t, INIT, newObject(DEMO, false));
            } else {
                f.locals[1] = f.ret;
                next(f);
            }
            break;
        case MAIN * 10 + 1: // count = d.add(2, 3);
            if (f.stage == 0) {
                call(t, ADD, f.locals[1], 2, 3);
            } else if (f.stage == 1) {
                watch(FIELD_MODIFICATION, t, COUNT, 0, f.ret);
            } else {
                write(COUNT, 0, f.ret);
                next(f);
            }
            break;
        case MAIN * 10 + 2: // new Thread(d, "worker").start();
            Thrd worker = new Thrd("worker");
            worker.target = f.locals[1];
            raise(THREAD_START, worker);
            next(f);
            break;
        case MAIN * 10 + 3: // System.out.println(d.name + count);
            long d = f.locals[1], name = obj((int) d).fields[NAME];
            if (f.stage == 0) {
                watch(FIELD_ACCESS, t, NAME, d, name);
            } else if (f.stage == 1) {
                watch(FIELD_ACCESS, t, COUNT, 0, TYPES[DEMO].statics[COUNT]);
            } else {
                System.out.println((name == 0 ? "null" : obj((int) name).str) + (int) TYPES[DEMO].statics[COUNT]);
                next(f);
            }
            break;
        case MAIN * 10 + 4:
            ret(t, 0);
            break;
        case ADD * 10: // return a + b;
            ret(t, (int) (f.locals[1] + f.locals[2]));
            break;
        case TWICE * 10: // return 2 * x;
            ret(t, 2 * (int) f.locals[0]);
            break;
        default: // RUN: throw new IllegalStateException();
            if (f.stage == 0) {
                if (!TYPES[ISE].loaded) {
                    TYPES[ISE].loaded = true;
                    raise(CLASS_PREPARE, t).clazz = ISE;
                }
                f.ret = newObject(ISE, false);
                f.stage++;
            } else {
                throwUncaught(t, (int) f.ret);
            }
        }
    }
}
