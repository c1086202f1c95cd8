/*
 * Checks two thread controls through JDI, each on its own fresh VM: stopping the main thread with
 * an exception object made in the VM, and popping a frame so that its call runs again. Both tests
 * attach, which takes the start event, and then drive the VM by resuming it and waiting on an
 * event or on its exit.
 */
package com.privevel.debug.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ClassType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class ThreadControlTest {

    @Test
    void aStoppedThreadEndsWithTheGivenException() throws Exception {
        try (Vm v = Vm.start()) {
            VirtualMachine vm = v.attach();
            ThreadReference main = vm.allThreads().get(0);
            ClassType throwable = (ClassType) vm.classesByName("java.lang.Throwable").get(0);
            // Builds a Throwable by invoking the first method its type lists, with no arguments,
            // on main.
            ObjectReference t = throwable.newInstance(main, throwable.methods().get(0), List.of(), 0);
            main.stop(t);
            vm.resume();
            // The VM still ends with code 0, and the uncaught exception shows up in its merged
            // output.
            assertEquals(0, v.exitCode());
            assertTrue(v.output().contains("Exception in thread \"main\" java.lang.Throwable"), v.output());
        }
    }

    @Test
    void poppedFramesRunTheirCallAgain() throws Exception {
        try (Vm v = Vm.start()) {
            VirtualMachine vm = v.attach();
            ClassType demo = (ClassType) vm.classesByName("Demo").get(0);
            EventRequestManager requests = vm.eventRequestManager();
            BreakpointRequest inAdd = requests.createBreakpointRequest(demo.methodsByName("add").get(0).location());
            inAdd.enable();
            vm.resume();
            // The first event after resuming must be the breakpoint in add; the cast fails
            // otherwise.
            ThreadReference main = ((BreakpointEvent) Vm.next(vm)).thread();
            assertEquals(2, main.frameCount());
            assertEquals(demo, main.frame(0).thisObject().referenceType());
            main.popFrames(main.frame(0));
            assertEquals(11, main.frame(0).location().lineNumber());

            inAdd.disable();
            requests.createBreakpointRequest(demo.locationsOfLine(12).get(0)).enable();
            vm.resume();
            Vm.next(vm);
            assertEquals(5, ((IntegerValue) demo.getValue(demo.fieldByName("count"))).value());
        }
    }
}
