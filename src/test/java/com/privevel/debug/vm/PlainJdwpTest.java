/*
 * Drives the VM with raw JDWP packets over one connection, opened and handshaken once for the
 * class, to check commands that JDI builds on its own or refuses before sending. Each test calls
 * jdwp.command with a command set and command number from the JDWP specification and reads the
 * reply data from the returned buffer. The reply's error code is read from jdwp.error, which holds
 * the code of the last reply.
 */
package com.privevel.debug.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Commands that JDI sends on its own terms or checks before sending, as plain JDWP packets. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlainJdwpTest {

    /**
     * Demo's reference type ID, the last entry in the visible-class list checked below.
     */
    static final int DEMO = 9;

    Vm v;
    Vm.Jdwp jdwp;

    @BeforeAll
    void connect() throws Exception {
        // The boot class path is given two entries so that ClassPaths can be checked entry by
        // entry.
        v = Vm.start("-Dsun.boot.class.path=/boot/a.jar" + File.pathSeparator + "/boot/b.jar");
        jdwp = v.jdwp();
        jdwp.handshake();
    }

    @AfterAll
    void close() throws Exception {
        jdwp.close();
        v.close();
    }

    /**
     * ObjectReference.IsCollected (9.9): a nonzero first reply byte means collected.
     */
    boolean isCollected(int id) throws Exception {
        return jdwp.command(9, 9, Vm.Jdwp.data(id)).get() != 0;
    }

    @Test
    void disposedObjectsAreCollectedUnlessCollectionIsDisabled() throws Exception {
        // VirtualMachine.CreateString (1.11) with the length-prefixed one-byte string x; the
        // reply's first int is the new string's ID.
        int s = jdwp.command(1, 11, ByteBuffer.allocate(5).putInt(1).put((byte) 'x').flip()).getInt();
        // DisableCollection (9.7), then DisposeObjects (1.14) with one entry, ID s and a reference
        // count of 1; with collection disabled the string survives.
        jdwp.command(9, 7, Vm.Jdwp.data(s));
        jdwp.command(1, 14, Vm.Jdwp.data(1, s, 1));
        assertEquals(false, isCollected(s));
        // After EnableCollection (9.8), the same dispose lets the string be collected.
        jdwp.command(9, 8, Vm.Jdwp.data(s));
        jdwp.command(1, 14, Vm.Jdwp.data(1, s, 1));
        assertEquals(true, isCollected(s));
    }

    @Test
    void theVisibleClassesAreTheVmsClasses() throws Exception {
        // ClassLoaderReference.VisibleClasses (14.1) for loader 0; the reply is a count, then for
        // each class a type-tag byte and an int type ID, where tags 1, 2 and 3 mean class,
        // interface and array.
        ByteBuffer reply = jdwp.command(14, 1, Vm.Jdwp.data(0));
        assertEquals(8, reply.getInt());
        // Object, String, Runnable (an interface), Thread, Throwable, String[], int[] (arrays) and Demo
        int[] ids = { 1, 2, 3, 4, 5, 7, 8, 9 };
        int[] tags = { 1, 1, 2, 1, 1, 3, 3, 1 };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(tags[i], reply.get());
            assertEquals(ids[i], reply.getInt());
        }
    }

    /**
     * Reads a JDWP string list: an int count, then for each string an int byte length and that
     * many UTF-8 bytes, moving the buffer's position past them.
     */
    static List<String> strings(ByteBuffer b) {
        List<String> strings = new ArrayList<>();
        for (int n = b.getInt(); n > 0; n--) {
            byte[] s = new byte[b.getInt()];
            b.get(s);
            strings.add(new String(s, StandardCharsets.UTF_8));
        }
        return strings;
    }

    @Test
    void theBootClassPathFollowsTheClassPathEntryByEntry() throws Exception {
        ByteBuffer reply = jdwp.command(1, 13, Vm.Jdwp.data());
        // ClassPaths (1.13) answers with the base directory first; skipping its length int and its
        // bytes leaves the buffer at the class path list, which the first strings call consumes so
        // the second reads the boot class path.
        reply.position(4 + reply.getInt());
        assertEquals(2, strings(reply).size());
        assertEquals(List.of("/boot/a.jar", "/boot/b.jar"), strings(reply));
    }

    /**
     * EventRequest.Set data: event kind, suspend policy 0, one modifier, then the modifier kind
     * and its int argument, 11 bytes in all, flipped so the limit marks the end.
     */
    static ByteBuffer eventRequest(int kind, int modifier, int value) {
        return ByteBuffer.allocate(11).put((byte) kind).put((byte) 0).putInt(1).put((byte) modifier).putInt(value).flip();
    }

    @Test
    void aModifierTheHostRefusesGivesItsError() throws Exception {
        jdwp.command(15, 1, eventRequest(6, 3, 999)); // THREAD_START, ThreadOnly
        // 999 names no thread, so the error is INVALID_THREAD (10); below, it names no class,
        // giving INVALID_CLASS (21).
        assertEquals(10, jdwp.error);
        jdwp.command(15, 1, eventRequest(8, 4, 999)); // CLASS_PREPARE, ClassOnly
        assertEquals(21, jdwp.error);
    }

    @Test
    void aModifierNotValidForItsEventKindIsRefused() throws Exception {
        // AllThreads (1.4): the int after the count at offset 0 is the first thread's ID.
        int main = jdwp.command(1, 4, Vm.Jdwp.data()).getInt(4);
        jdwp.command(15, 1, eventRequest(9, 3, main)); // CLASS_UNLOAD, ThreadOnly
        // The thread is real, but ThreadOnly is not allowed on CLASS_UNLOAD, so the error is
        // ILLEGAL_ARGUMENT (103).
        assertEquals(103, jdwp.error);
    }

    @Test
    void invalidThreadObjectFieldFrameAndArrayIndexAreErrors() throws Exception {
        // ThreadReference.Name on an unknown thread gives INVALID_THREAD (10),
        // ObjectReference.ReferenceType on an unknown object INVALID_OBJECT (20), and
        // ReferenceType.GetValues (2.6) on Demo with a field ID Demo lacks INVALID_FIELDID (25).
        jdwp.command(11, 1, Vm.Jdwp.data(999));
        assertEquals(10, jdwp.error);
        jdwp.command(9, 1, Vm.Jdwp.data(999));
        assertEquals(20, jdwp.error);
        jdwp.command(2, 6, Vm.Jdwp.data(DEMO, 1, DEMO, 7));
        assertEquals(25, jdwp.error);

        int main = jdwp.command(1, 4, Vm.Jdwp.data()).getInt(4);
        // ThreadReference.Frames (11.6) from frame 0 with a count of 1; the frame ID is the long
        // after the reply's count int.
        long frame = jdwp.command(11, 6, Vm.Jdwp.data(main, 0, 1)).getLong(4);
        // more frames asked than the thread has: the reply holds the one it has
        assertEquals(1, jdwp.command(11, 6, Vm.Jdwp.data(main, 0, 5)).getInt());
        // StackFrame.GetValues data, 21 bytes: thread int, frame long, one slot, slot 0 and its
        // signature byte; a frame ID 1000 past a real one names no frame, giving INVALID_FRAMEID
        // (30).
        ByteBuffer slot = ByteBuffer.allocate(21).putInt(main).putLong(frame + 1000).putInt(1).putInt(0);
        jdwp.command(16, 1, slot.put((byte) '[').flip());
        assertEquals(30, jdwp.error);

        // With the real frame ID written back at offset 4 the request succeeds; the reply's count
        // int and tag byte come before args' object ID, hence offset 5.
        slot.putLong(4, frame);
        int args = jdwp.command(16, 1, slot.rewind()).getInt(5);
        assertEquals(0, jdwp.error);
        // ArrayReference.GetValues (13.2) for one element at index 0 of the empty args array gives
        // INVALID_INDEX (504).
        jdwp.command(13, 2, Vm.Jdwp.data(args, 0, 1));
        assertEquals(504, jdwp.error);
    }
}
