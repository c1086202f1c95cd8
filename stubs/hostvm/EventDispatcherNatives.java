/*
 * Stand-in for the embedded VM's natives of EventDispatcher (see Launcher): the event requests that
 * the debugger sets, with their modifiers, and the production of events. Each produceEvents moves
 * every running, unsuspended thread of the model one step, hands the dispatcher the events that an
 * active request asks for after its modifiers, and suspends as the request's policy says.
 */
package hostvm;

import static hostvm.Model.TYPES;

import com.privevel.debug.reqMgr.event.EventDispatcher;

import hostvm.Model.Ev;
import hostvm.Model.Thrd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class EventDispatcherNatives {

    private static final short INVALID_THREAD = 10, INVALID_OBJECT = 20, INVALID_CLASS = 21, INVALID_FIELDID = 25,
            ILLEGAL_ARGUMENT = 103;
    private static final int SUSPEND_ALL = 2;

    static final class Request {
        final int id, kind, policy;
        final List<Predicate<Ev>> filters = new ArrayList<>();
        boolean active;
        Thrd stepThread;
        int stepSize, stepDepth, startDepth, startLine;

        Request(int id, int kind, int policy) {
            this.id = id;
            this.kind = kind;
            this.policy = policy;
        }

        /** Whether the thread has moved as the step asks: a new line (or location), and not deeper. */
        boolean stepped(Ev e) {
            if (e.thread != stepThread) {
                return false;
            }
            boolean moved = stepSize == 0 || e.depth != startDepth || e.line != startLine;
            return moved && (stepDepth == 0 || e.depth <= startDepth) && (stepDepth != 2 || e.depth < startDepth);
        }
    }

    private static final List<Request> requests = new ArrayList<>();

    private EventDispatcherNatives() {
    }

    private static Request request(int requestID) {
        for (Request r : requests) {
            if (r.id == requestID) {
                return r;
            }
        }
        return null;
    }

    private static short filter(int requestID, Predicate<Ev> p) {
        request(requestID).filters.add(p);
        return 0;
    }

    /** A class pattern: a name, with a leading or trailing '*' for any prefix or suffix. */
    private static boolean matches(String pattern, int type) {
        String name = TYPES[type].name().replace('/', '.');
        if (pattern.startsWith("*")) {
            return name.endsWith(pattern.substring(1));
        }
        if (pattern.endsWith("*")) {
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return name.equals(pattern);
    }

    public static int eventRequest(int requestID, byte eventKind, byte suspendPolicy) {
        requests.add(new Request(requestID, eventKind, suspendPolicy));
        return requestID;
    }

    public static short finalizeEventRequest(int requestID) {
        request(requestID).active = true;
        return 0;
    }

    public static void clearRequest(int requestID, int eventKind) {
        requests.removeIf(r -> r.id == requestID && r.kind == eventKind);
    }

    public static void clearAllRequests(int eventKind) {
        requests.removeIf(r -> eventKind == -1 || r.kind == eventKind);
    }

    public static short addCountModifier(int requestID, int count) {
        if (count <= 0) {
            return ILLEGAL_ARGUMENT;
        }
        int[] left = { count };
        return filter(requestID, e -> --left[0] == 0);
    }

    public static short addThreadOnlyModifier(int requestID, int threadID) {
        Thrd t = Model.thread(threadID);
        return t == null ? INVALID_THREAD : filter(requestID, e -> e.thread == t);
    }

    public static short addClassOnlyModifier(int requestID, int refTypeID) {
        return Model.type(refTypeID) == null ? INVALID_CLASS
                : filter(requestID, e -> Model.isSubclass(e.clazz, refTypeID));
    }

    public static short addClassMatchModifier(int requestID, String classPattern) {
        return filter(requestID, e -> matches(classPattern, e.clazz));
    }

    public static short addClassExcludeModifier(int requestID, String classPattern) {
        return filter(requestID, e -> !matches(classPattern, e.clazz));
    }

    public static short addLocationOnlyModifier(int requestID, byte typeTag, int classID, int realMethodClassID,
            int methodID, long index) {
        return Model.type(classID) == null ? INVALID_CLASS
                : filter(requestID, e -> e.clazz == classID && e.method == methodID && e.pc == index);
    }

    public static short addExceptionOnlyModifier(int requestID, int exceptionClassID, boolean caught,
            boolean uncaught) {
        if (exceptionClassID != -1 && Model.type(exceptionClassID) == null) {
            return INVALID_CLASS;
        }
        // the model's exceptions are all uncaught
        return filter(requestID,
                e -> uncaught && (exceptionClassID == -1 || Model.isSubclass(e.exClass, exceptionClassID)));
    }

    public static short addFieldOnlyModifier(int requestID, int refTypeID, int fieldID) {
        if (Model.type(refTypeID) == null || fieldID < 0 || fieldID >= TYPES[refTypeID].fields.length) {
            return INVALID_FIELDID;
        }
        return filter(requestID, e -> e.fieldType == refTypeID && e.field == fieldID);
    }

    public static short addStepModifier(int requestID, int threadID, int stepSize, int stepDepth) {
        Thrd t = Model.thread(threadID);
        if (t == null || t.frames.isEmpty()) {
            return INVALID_THREAD;
        }
        Request r = request(requestID);
        r.stepThread = t;
        r.stepSize = stepSize;
        r.stepDepth = stepDepth;
        r.startDepth = t.frames.size();
        r.startLine = t.top().line();
        return filter(requestID, r::stepped);
    }

    public static short addInstanceOnlyModifier(int requestID, int objectID) {
        return Model.obj(objectID) == null ? INVALID_OBJECT : filter(requestID, e -> e.object == objectID);
    }

    // ---- Production ----

    public static void produceEvents(EventDispatcher dispatcher) {
        if (Model.vmStartPending) {
            Model.vmStartPending = false;
            EventAndRequestStateNatives.suspendVM();
            dispatcher.produceVMStartEvent(0, Model.main.id, SUSPEND_ALL);
            return;
        }
        if (Model.held || Model.vmDead) {
            return;
        }
        for (Thrd t : new ArrayList<>(Model.threads)) {
            if (!t.dead && t.suspend == 0) {
                Model.step(t);
                produce(dispatcher, t);
            }
        }
        if (Model.activeCount() == 0) {
            dispatcher.produceVMDeathEvent(0, 0);
            for (Request r : requests) {
                if (r.active && r.kind == Model.VM_DEATH) {
                    dispatcher.produceVMDeathEvent(r.id, r.policy);
                }
            }
            Model.vmDead = true;
        }
    }

    /**
     * Hands the dispatcher the events that the thread's step raised. Each event set that a suspend
     * policy asks for suspends once: consecutive breakpoint, step and method events of one thread go
     * in one composite packet, as the dispatcher bundles them; any other event is a set of its own.
     */
    private static void produce(EventDispatcher dispatcher, Thrd t) {
        int policy = 0;
        Ev last = null;
        for (Ev e : Model.raised) {
            int matched = -1;
            for (Request r : new ArrayList<>(requests)) {
                if (r.active && r.kind == e.kind && r.filters.stream().allMatch(p -> p.test(e))) {
                    send(dispatcher, r.id, e, r.policy);
                    matched = Math.max(matched, r.policy);
                    if (r.stepThread != null) {
                        r.startDepth = e.depth;
                        r.startLine = e.line;
                    }
                }
            }
            if (matched >= 0) {
                if (last == null || !located(last) || !located(e) || last.thread != e.thread) {
                    suspend(policy, last, t);
                    policy = 0;
                }
                policy = Math.max(policy, matched);
                last = e;
            }
        }
        Model.raised.clear();
        suspend(policy, last, t);
    }

    private static boolean located(Ev e) {
        return e.kind == Model.BREAKPOINT || e.kind == Model.SINGLE_STEP || e.kind == Model.METHOD_ENTRY
                || e.kind == Model.METHOD_EXIT;
    }

    /** Suspends as the policy of an event set says; its thread is the event's, or else the one that stepped. */
    private static void suspend(int policy, Ev e, Thrd stepped) {
        if (policy == SUSPEND_ALL) {
            EventAndRequestStateNatives.suspendVM();
        } else if (policy != 0) {
            (e.thread == null ? stepped : e.thread).suspend++;
        }
    }

    private static void signature(EventDispatcher dispatcher, int type) {
        try {
            Field f = EventDispatcher.class.getDeclaredField("charBuffer");
            f.setAccessible(true);
            char[] buffer = (char[]) f.get(dispatcher);
            TYPES[type].sig.getChars(0, TYPES[type].sig.length(), buffer, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(EventDispatcher d, int id, Ev e, int policy) {
        int thread = e.thread == null ? 0 : e.thread.id;
        int demo = Model.DEMO;
        switch (e.kind) {
        case Model.SINGLE_STEP:
            d.produceSingleStepEvent(id, thread, (byte) 1, demo, demo, e.method, e.pc, policy);
            break;
        case Model.BREAKPOINT:
            d.produceBreakpointEvent(id, thread, (byte) 1, demo, demo, e.method, e.pc, policy);
            break;
        case Model.METHOD_ENTRY:
            d.produceMethodEntryEvent(id, thread, (byte) 1, demo, demo, e.method, e.pc, policy);
            break;
        case Model.METHOD_EXIT:
            d.produceMethodExitEvent(id, thread, (byte) 1, demo, demo, e.method, e.pc, policy);
            break;
        case Model.EXCEPTION:
            d.produceExceptionEvent(id, thread, (byte) 1, demo, demo, e.method, e.pc, (byte) 'L', (int) e.value,
                    (byte) 0, -1, -1, 0, 0, policy);
            break;
        case Model.THREAD_START:
            d.produceThreadStartEvent(id, thread, policy);
            break;
        case Model.THREAD_DEATH:
            d.produceThreadDeathEvent(id, thread, policy);
            break;
        case Model.CLASS_PREPARE:
            signature(d, e.clazz);
            d.produceClassPrepareEvent(id, thread, TYPES[e.clazz].tag, e.clazz, TYPES[e.clazz].sig.length(), 7,
                    policy);
            break;
        case Model.CLASS_UNLOAD:
            signature(d, e.clazz);
            d.produceClassUnloadEvent(id, TYPES[e.clazz].sig.length(), policy);
            break;
        case Model.FIELD_ACCESS:
            d.produceFieldAccessEvent(id, thread, (byte) 1, demo, demo, e.method, e.pc, (byte) 1, e.fieldType,
                    e.field, (byte) 'L', e.object, policy);
            break;
        default: // FIELD_MODIFICATION
            d.produceFieldModificationEvent(id, thread, (byte) 1, demo, demo, e.method, e.pc, (byte) 1, e.fieldType,
                    e.field, (byte) 'L', e.object, (byte) e.valTag, e.value, policy);
        }
    }
}
