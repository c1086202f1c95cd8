package com.privevel.debug.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ClassType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.StepRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The events of the running program, as a debugger asks for them. */
class EventsTest {

    /**
     * These are set again by attach before every test. Main is the first thread listed, the only
     * one before the worker starts.
     */
    Vm v;
    VirtualMachine vm;
    EventRequestManager requests;
    ClassType demo;
    ThreadReference main;

    @BeforeEach
    void attach() throws Exception {
        v = Vm.start();
        vm = v.attach();
        requests = vm.eventRequestManager();
        // Demo is already loaded when the debugger attaches, because get(0) needs a match at once.
        demo = (ClassType) vm.classesByName("Demo").get(0);
        main = vm.allThreads().get(0);
    }

    @AfterEach
    void close() throws Exception {
        v.close();
    }

    /** Resumes the VM and takes the next event set. */
    EventSet resume() throws InterruptedException {
        // Resuming the whole VM also lifts the suspension held since start. The remove call waits
        // at most ten seconds and gives null on time-out, which fails the test.
        vm.resume();
        EventSet set = vm.eventQueue().remove(10_000);
        assertTrue(set != null, "no event");
        return set;
    }

    /** What the events up to the VM's death say, read as each set comes and before it is resumed. */
    List<String> run(Function<Event, String> says) throws InterruptedException {
        List<String> said = new ArrayList<>();
        // The first set comes through resume and later ones come straight from the queue, because
        // every earlier set is resumed at the end of the loop.
        for (EventSet set = resume();; set = vm.eventQueue().remove(10_000)) {
            // Events for which says gives null are left out of the list.
            set.stream().map(says).filter(Objects::nonNull).forEach(said::add);
            // The set holding VMDeath ends the loop without being resumed.
            if (set.stream().anyMatch(e -> e instanceof VMDeathEvent)) {
                return said;
            }
            set.resume();
        }
    }

    static int line(Event e) {
        // The cast fails for an event that has no location.
        return ((LocatableEvent) e).location().lineNumber();
    }

    StepRequest step(int depth) {
        // This makes line steps on main. A count filter of 1 reports the first step and then
        // expires the request, so tests delete it before creating another one on the same thread.
        StepRequest step = requests.createStepRequest(main, StepRequest.STEP_LINE, depth);
        step.addCountFilter(1);
        step.enable();
        return step;
    }

    void stopAt(int line) throws Exception {
        // The breakpoint goes at the first code location of that Demo line, so main stops before
        // the line runs.
        requests.createBreakpointRequest(demo.locationsOfLine(line).get(0)).enable();
    }

    @Test
    void aBreakpointStopsItsThreadAtTheLineUntilCleared() throws Exception {
        stopAt(13);
        BreakpointEvent hit = (BreakpointEvent) resume().iterator().next();
        assertEquals(13, hit.location().lineNumber());
        assertEquals(main, hit.thread());
        assertTrue(main.isSuspended());
        assertEquals(13, main.frame(0).location().lineNumber());

        // Clearing by request list and then by deleteAllBreakpoints removes both breakpoints,
        // including the one just set, so the rest of the run reports none.
        requests.deleteEventRequests(requests.breakpointRequests());
        stopAt(14);
        requests.deleteAllBreakpoints();
        assertEquals(List.of(), run(e -> e instanceof BreakpointEvent ? "hit" : null));
    }

    @Test
    void aCountSkipsTheFirstHits() throws Exception {
        MethodEntryRequest entries = requests.createMethodEntryRequest();
        // A count of 2 passes over one entry, reports the second, which is add, and then expires,
        // so no entries follow.
        entries.addCountFilter(2);
        entries.enable();
        MethodEntryEvent second = (MethodEntryEvent) resume().iterator().next();
        assertEquals("add", second.method().name());
        assertEquals(List.of(), run(e -> e instanceof MethodEntryEvent ? "entry" : null));
    }

    @Test
    void stepIntoOverAndOut() throws Exception {
        stopAt(11);
        resume();
        step(StepRequest.STEP_INTO);
        StepEvent into = (StepEvent) resume().iterator().next();
        assertEquals("add", into.location().method().name());

        // The expired step request is still listed, and JDI allows only one step request per
        // thread, so it is deleted first.
        requests.deleteEventRequests(requests.stepRequests());
        step(StepRequest.STEP_OUT);
        assertEquals(11, line(resume().iterator().next()));
        assertEquals(1, main.frameCount());

        requests.deleteEventRequests(requests.stepRequests());
        step(StepRequest.STEP_OVER);
        assertEquals(12, line(resume().iterator().next()));
    }

    @Test
    void aBreakpointAndAStepAtOnePlaceArriveTogetherOtherEventsApart() throws Exception {
        stopAt(11);
        resume();
        // more events than one packet's first buffer holds, and a set's strongest suspend policy
        for (int i = 0; i < 9; i++) {
            stopAt(12);
        }
        StepRequest over = step(StepRequest.STEP_OVER);
        over.disable();
        // A request's policy can change only while the request is disabled. Here the step is set
        // to suspend just its own thread.
        over.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        over.enable();
        EventSet set = resume();
        assertEquals(10, set.size());
        assertTrue(set.stream().allMatch(e -> line(e) == 12));
        assertEquals(EventRequest.SUSPEND_ALL, set.suspendPolicy());
        // a set that suspends all threads is resumed once
        assertEquals(1, main.suspendCount());

        // a thread start is sent apart from the breakpoint that the same step reaches
        requests.createThreadStartRequest().enable();
        stopAt(13);
        EventSet started = resume();
        assertEquals(1, started.size());
        assertTrue(started.iterator().next() instanceof ThreadStartEvent);
        assertEquals(13, line(resume().iterator().next()));
    }

    @Test
    void methodEventsFilteredByClassAndThread() throws Exception {
        MethodEntryRequest entries = requests.createMethodEntryRequest();
        // 'De*' matches Demo by prefix, and the thread filter keeps only main's entries.
        // SUSPEND_NONE lets the program run on between events.
        entries.addClassFilter("De*");
        entries.addThreadFilter(main);
        entries.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        entries.enable();
        MethodEntryRequest excluded = requests.createMethodEntryRequest();
        // This request excludes Demo, and "excluded" never appears in the trace, so no method
        // outside Demo is entered.
        excluded.addClassExclusionFilter("Demo");
        excluded.enable();
        // The method exits are unfiltered. The trace holds -main without +main.
        requests.createMethodExitRequest().enable();
        List<String> trace = run(e -> !(e instanceof LocatableEvent) ? null : e.request() == excluded ? "excluded"
                : (e instanceof MethodEntryEvent ? "+" : "-") + ((LocatableEvent) e).location().method().name());
        // run ends by its uncaught exception
        assertEquals(List.of("+<init>", "-<init>", "+add", "-add", "-main"), trace);
    }

    @Test
    void watchpointsReportTheFieldAndTheValueToBeWritten() throws Exception {
        requests.createModificationWatchpointRequest(demo.fieldByName("count")).enable();
        requests.createAccessWatchpointRequest(demo.fieldByName("name")).enable();
        ModificationWatchpointEvent modified = (ModificationWatchpointEvent) resume().iterator().next();
        assertEquals(5, ((IntegerValue) modified.valueToBe()).value());
        assertEquals(0, ((IntegerValue) modified.valueCurrent()).value());
        assertEquals(11, modified.location().lineNumber());

        WatchpointEvent accessed = (WatchpointEvent) resume().iterator().next();
        assertEquals("name", accessed.field().name());
        assertEquals(demo, accessed.object().referenceType());
        assertEquals(13, accessed.location().lineNumber());
    }

    @Test
    void exceptionsByClassCaughtOrUncaught() throws Exception {
        ClassType throwable = (ClassType) vm.classesByName("java.lang.Throwable").get(0);
        requests.createExceptionRequest(throwable, true, false).enable();
        ExceptionRequest uncaught = requests.createExceptionRequest(throwable, false, true);
        uncaught.enable();
        ExceptionEvent thrown = (ExceptionEvent) resume().iterator().next();
        assertEquals(uncaught, thrown.request());
        assertEquals("java.lang.IllegalStateException", thrown.exception().referenceType().name());
        assertEquals(21, thrown.location().lineNumber());
        assertNull(thrown.catchLocation());
        assertEquals("worker", thrown.thread().name());
    }

    @Test
    void aStoppedThreadThrowsItsException() throws Exception {
        // A null class asks for uncaught exceptions of any class.
        requests.createExceptionRequest(null, false, true).enable();
        ClassType throwable = (ClassType) vm.classesByName("java.lang.Throwable").get(0);
        // Throwable's first listed method is called with no arguments as a constructor, on main.
        // Option 0 lets the other threads run during the call.
        ObjectReference t = throwable.newInstance(main, throwable.methods().get(0), List.of(), 0);
        // Stopping main makes it throw t once it is resumed, so the uncaught-exception request
        // reports t on main.
        main.stop(t);
        ExceptionEvent thrown = (ExceptionEvent) resume().iterator().next();
        assertEquals(t, thrown.exception());
        assertEquals(main, thrown.thread());
    }

    @Test
    void threadAndClassLifeCycleUpToTheVmsDeath() throws Exception {
        // The start, death and unload requests suspend nothing. Only the ClassPrepare requests,
        // which keep the default policy, hold the program.
        for (EventRequest r : List.of(requests.createThreadStartRequest(), requests.createThreadDeathRequest(),
                requests.createClassUnloadRequest())) {
            r.setSuspendPolicy(EventRequest.SUSPEND_NONE);
            r.enable();
        }
        requests.createClassPrepareRequest().enable(); // no filter: every class
        var prepare = requests.createClassPrepareRequest();
        prepare.addClassFilter("java.lang.Illegal*");
        prepare.enable();
        // This request filters by Demo itself. Demo was already prepared, so "prepared for Demo"
        // never appears.
        var other = requests.createClassPrepareRequest();
        other.addClassFilter(demo);
        other.enable();
        List<String> life = run(e -> e instanceof ThreadStartEvent ? "start " + ((ThreadStartEvent) e).thread().name()
                : e instanceof ThreadDeathEvent ? "death"
                : e.request() == other ? "prepared for Demo"
                : e instanceof ClassPrepareEvent ? "prepare " + ((ClassPrepareEvent) e).referenceType().name()
                : e instanceof ClassUnloadEvent ? "unload " + ((ClassUnloadEvent) e).className()
                : e instanceof VMDeathEvent ? "vm death" : null);
        // Preparing IllegalStateException matches both the unfiltered request and the
        // 'java.lang.Illegal*' request, so it shows twice. Two thread deaths come, one before and
        // one after the class unloads, and the VM still exits with 0 although the worker's run
        // threw.
        assertEquals(List.of("start worker", "prepare java.lang.IllegalStateException",
                "prepare java.lang.IllegalStateException", "death", "unload java.lang.IllegalStateException", "death",
                "vm death"), life);
        assertEquals(0, v.exitCode());
        // The output "demo5" is d.name followed by count, which is 2 + 3.
        assertTrue(v.output().contains("demo5"));
    }

    @Test
    void suspendPoliciesSuspendTheEventThreadOrAll() throws Exception {
        var started = requests.createThreadStartRequest();
        // The worker's start suspends only the worker, while main's death suspends every thread.
        started.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        started.enable();
        var death = requests.createThreadDeathRequest();
        death.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        death.enable();
        ThreadReference worker = ((ThreadStartEvent) resume().iterator().next()).thread();
        // main runs on to its end while the worker waits
        assertEquals(main, ((ThreadDeathEvent) Vm.next(vm)).thread());
        // The worker holds two suspensions: one from its start event's policy and one from the
        // SUSPEND_ALL death set.
        assertEquals(2, worker.suspendCount());
        // The worker never ran, so its IllegalStateException does not appear in the output.
        assertFalse(v.output().contains("Exception"));
    }
}
