/*
 * Checks, through JDI, what a debugger can read and change in one VM started once for the whole
 * class: Vm.start launches it, attach connects and takes the start event, and each test then
 * queries or alters the same Demo class and main thread. Because the lifecycle is per class,
 * @BeforeAll and @AfterAll run once on instance methods. Any test that runs later sees what
 * earlier ones changed, such as the static count set to 7 or main's args replaced by a two-element
 * array. The invoke and newDemo helpers run Demo's own code on main.
 */
package com.privevel.debug.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PathSearchingVirtualMachine;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.TypeComponent;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** What a debugger reads and changes in the VM stopped at its start, main at line 10. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InspectionTest {

    /**
     * Process handle; closing it after all tests kills the VM and deletes its captured output.
     */
    Vm v;
    VirtualMachine vm;
    ClassType demo;
    /**
     * The VM's first thread, which threadsFramesAndTheirGroup shows is its only one and is named
     * main; every invocation below runs on it.
     */
    ThreadReference main;

    @BeforeAll
    void attach() throws Exception {
        v = Vm.start();
        vm = v.attach();
        demo = (ClassType) vm.classesByName("Demo").get(0);
        main = vm.allThreads().get(0);
    }

    @AfterAll
    void close() throws Exception {
        v.close();
    }

    /**
     * Names in the order the list holds them, so assertions on the result also check the order JDI
     * reports.
     */
    static List<String> names(List<? extends TypeComponent> components) {
        return components.stream().map(TypeComponent::name).collect(Collectors.toList());
    }

    /**
     * Calls a static method of Demo on main, taking the first method of that name, so overloads
     * are not told apart.
     */
    Value invoke(String method, Value... args) throws Exception {
        return demo.invokeMethod(main, demo.methodsByName(method).get(0), List.of(args), 0);
    }

    /**
     * Runs Demo's no-argument constructor on main and returns the new object; each call makes a
     * distinct object, as methodsAreInvokedWithTheirArguments checks through unique IDs.
     */
    ObjectReference newDemo() throws Exception {
        return demo.newInstance(main, demo.methodsByName("<init>").get(0), List.of(), 0);
    }

    @Test
    void classesAndWhatATypeHolds() throws Exception {
        // The expected list is in the VM's own order, so adding or reordering a type in the VM
        // breaks this assertion.
        assertEquals(List.of("java.lang.Object", "java.lang.String", "java.lang.Runnable", "java.lang.Thread",
                "java.lang.Throwable", "java.lang.String[]", "int[]", "Demo"),
                vm.allClasses().stream().map(t -> t.name()).collect(Collectors.toList()));
        assertTrue(vm.classesByName("int[]").get(0) instanceof ArrayType);
        // An unknown name gives an empty list rather than an exception, so the get(0) calls
        // elsewhere need a name the VM knows.
        assertTrue(vm.classesByName("Nothing").isEmpty());

        assertEquals("LDemo;", demo.signature());
        assertTrue(demo.isPublic() && !demo.isStatic());
        assertEquals(List.of("count", "name", "values"), names(demo.fields()));
        assertEquals(List.of("<init>", "main", "add", "twice", "run"), names(demo.methods()));
        assertEquals("Demo.java", demo.sourceName());
        // An array type has no source file, and JDI reports that by throwing.
        assertThrows(AbsentInformationException.class, () -> vm.classesByName("int[]").get(0).sourceName());
        assertEquals("java.lang.Runnable", demo.interfaces().get(0).name());
        assertEquals("java.lang.Object", demo.superclass().name());
        // Object sits at the top of the hierarchy, so its superclass is null.
        assertNull(demo.superclass().superclass());
        // JDI shows the bootstrap loader as null.
        assertNull(demo.classLoader());
        // The class object and the reference type map back to each other.
        assertEquals(demo, demo.classObject().reflectedType());
    }

    @Test
    void theClassPathsListEveryEntryOfTheVmsClassPath() {
        PathSearchingVirtualMachine paths = (PathSearchingVirtualMachine) vm;
        // Vm.start gives ProcessBuilder no directory, so the VM runs in the test JVM's working
        // directory and reports it as its base.
        assertEquals(System.getProperty("user.dir"), paths.baseDirectory());
        // The entries are the two that Vm.start passes with -cp, split at the path separator and
        // kept in order.
        assertEquals(List.of("target/classes",
                org.objectweb.asm.ClassReader.class.getProtectionDomain().getCodeSource().getLocation().getPath()),
                paths.classPath());
    }

    @Test
    void methodsLinesAndVariables() throws Exception {
        Method m = demo.methodsByName("main").get(0);
        assertEquals(List.of(10, 11, 12, 13, 14),
                m.allLineLocations().stream().map(Location::lineNumber).collect(Collectors.toList()));
        assertEquals(List.of("args", "d"), m.variables().stream().map(LocalVariable::name).collect(Collectors.toList()));
        assertEquals(List.of("a", "b"), m.declaringType().methodsByName("add").get(0).arguments().stream()
                .map(LocalVariable::name).collect(Collectors.toList()));
        assertFalse(m.isObsolete());
    }

    @Test
    void threadsFramesAndTheirGroup() throws Exception {
        assertEquals(List.of(main), vm.allThreads());
        assertEquals("main", main.name());
        assertEquals(ThreadReference.THREAD_STATUS_RUNNING, main.status());
        // The thread is already suspended once when the VM stops at its start, so one more suspend
        // gives 2, and the resume only brings it back to 1, leaving it suspended.
        main.suspend();
        assertEquals(2, main.suspendCount());
        main.resume();
        assertTrue(main.isSuspended());
        assertEquals(1, main.frameCount());
        assertEquals(10, main.frame(0).location().lineNumber());
        assertEquals("main", main.threadGroup().name());
        // The main group is a top-level group with no parent.
        assertNull(main.threadGroup().parent());
    }

    @Test
    void staticAndInstanceFieldsStringsAndArraysReadBackAsSet() throws Exception {
        Field count = demo.fieldByName("count");
        // The static field is set on the class itself, with no object; the 7 stays set for any
        // test that runs later in this class.
        demo.setValue(count, vm.mirrorOf(7));
        assertEquals(7, ((IntegerValue) demo.getValue(count)).value());

        ObjectReference d = newDemo();
        assertEquals(demo, d.referenceType());
        Field name = demo.fieldByName("name");
        // A new Demo's name field already holds the string demo when the constructor returns.
        assertEquals("demo", ((StringReference) d.getValue(name)).value());
        // é and € take two and three bytes in UTF-8, so this checks that multi-byte text with
        // spaces survives the round trip through the VM.
        String text = "h\u00e9llo \u20ac and more than one word";
        d.setValue(name, vm.mirrorOf(text));
        assertEquals(text, ((StringReference) d.getValue(name)).value());

        ArrayReference values = (ArrayReference) d.getValue(demo.fieldByName("values"));
        assertEquals(3, values.length());
        // Only index 1 changes; the 1 and 3 around it in the next assertion show the other
        // elements are left as they were.
        values.setValue(1, vm.mirrorOf(20));
        assertEquals("[1, 20, 3]", values.getValues().toString());
        // A new four-element int array, made from the array type rather than from an existing
        // object.
        ArrayReference created = ((ArrayType) vm.classesByName("int[]").get(0)).newInstance(4);
        assertEquals(4, created.length());

        StackFrame frame = main.frame(0);
        LocalVariable args = frame.visibleVariableByName("args");
        // args starts out as an empty array.
        assertEquals(0, ((ArrayReference) frame.getValue(args)).length());
        // The local is replaced with a fresh two-element array of its declared type, and a newly
        // fetched frame reads it back, so the change is held by the VM and not only by the
        // StackFrame mirror.
        frame.setValue(args, ((ArrayType) args.type()).newInstance(2));
        assertEquals(2, ((ArrayReference) main.frame(0).getValue(args)).length());
        // main is static, so its frame has no this object.
        assertNull(main.frame(0).thisObject());
    }

    @Test
    void methodsAreInvokedWithTheirArguments() throws Exception {
        // twice is static and called on the class: 21 doubled gives 42.
        assertEquals(42, ((IntegerValue) invoke("twice", vm.mirrorOf(21))).value());
        ObjectReference d = newDemo();
        // add runs on the instance d with 2 and 40, which sum to 42.
        Value sum = d.invokeMethod(main, demo.methodsByName("add").get(0), List.of(vm.mirrorOf(2), vm.mirrorOf(40)), 0);
        assertEquals(42, ((IntegerValue) sum).value());
        assertTrue(newDemo().uniqueID() != d.uniqueID());
    }

    @Test
    void objectsKeptFromCollectionStayUntilEnabled() throws Exception {
        // A debugger-made string whose collection is disabled and then enabled again stays
        // uncollected after both calls; PlainJdwpTest shows what disposing it adds.
        StringReference s = vm.mirrorOf("kept");
        s.disableCollection();
        assertFalse(s.isCollected());
        s.enableCollection();
        assertFalse(s.isCollected());
    }
}
