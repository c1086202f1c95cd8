/*
 * Starts the VM through Vm and checks the connection layer, using either a JDI debugger or a raw
 * JDWP socket. The cases are: a debugger attaching to the VM as a server, the VM connecting out to
 * a listening debugger, and a peer with no handshake ending the agent. The tests also cover
 * reattaching after dispose, suspend counts, the exit code, and events held until released.
 */
package com.privevel.debug.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.event.VMStartEvent;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConnectionTest {

    @Test
    void aDebuggerAttachesToTheVmAsServerAndReadsWhatItIs() throws Exception {
        try (Vm v = Vm.start()) {
            VirtualMachine vm = v.attach();
            // The VM reports the host JVM's own version and name as its own.
            assertTrue(vm.description().endsWith("virtual machine"));
            assertEquals(System.getProperty("java.version"), vm.version());
            assertEquals(System.getProperty("java.vm.name"), vm.name());
            // These capabilities come back as watchpoints and frame popping on, and class
            // redefinition off.
            assertTrue(vm.canWatchFieldModification());
            assertTrue(vm.canPopFrames());
            assertTrue(!vm.canRedefineClasses());
        }
    }

    @Test
    void theVmAsClientConnectsToAListeningDebugger() throws Exception {
        // The debugger listens on a free loopback port. System properties then start the VM as a
        // client pointed at that port.
        ListeningConnector c = Bootstrap.virtualMachineManager().listeningConnectors().stream()
                .filter(l -> l.name().equals("com.sun.jdi.SocketListen")).findFirst().get();
        Map<String, Connector.Argument> args = c.defaultArguments();
        int port = Vm.freePort();
        args.get("port").setValue(Integer.toString(port));
        args.get("localAddress").setValue("127.0.0.1");
        c.startListening(args);
        try (Vm v = Vm.start("-Dvm.mode=client", "-Dvm.port=" + port)) {
            VirtualMachine vm = c.accept(args);
            // A fresh connection's first event is VMStart, and at that point only the main thread
            // exists.
            assertTrue(Vm.next(vm) instanceof VMStartEvent);
            assertEquals(1, vm.allThreads().size());
        } finally {
            c.stopListening(args);
        }
    }

    @Test
    void aPeerThatSendsNoHandshakeEndsTheAgent() throws Exception {
        try (Vm v = Vm.start()) {
            try (Vm.Jdwp peer = v.jdwp()) {
                OutputStream out = peer.socket.getOutputStream();
                out.write("GET / HTTP/1.0\r\n\r\n".getBytes());
                // The HTTP text is not the JDWP handshake, so the session fails with -1980. Only
                // its low eight bits are compared, which gives 68.
                assertEquals(-1980 & 0xFF, v.exitCode());
            }
        }
    }

    @Test
    void afterDisposeTheNextDebuggerGetsANewVmStart() throws Exception {
        try (Vm v = Vm.start()) {
            VirtualMachine vm = v.attach();
            ThreadReference main = vm.allThreads().get(0);
            // The main thread is held once at start. After dispose, a second attach finds it held
            // exactly once again.
            assertEquals(1, main.suspendCount());
            vm.dispose();
            VirtualMachine again = v.attach();
            assertEquals(1, again.allThreads().get(0).suspendCount());
        }
    }

    @Test
    void suspendResumeHoldReleaseAndExit() throws Exception {
        try (Vm v = Vm.start()) {
            VirtualMachine vm = v.attach();
            ThreadReference main = vm.allThreads().get(0);
            vm.suspend();
            // The VM-wide suspend adds one suspension on top of the one from start, and resume
            // takes it away again.
            assertEquals(2, main.suspendCount());
            vm.resume();
            assertEquals(1, main.suspendCount());
            vm.exit(3);
            assertEquals(3, v.exitCode());
        }
    }

    @Test
    void heldEventsWaitForTheirRelease() throws Exception {
        try (Vm v = Vm.start(); Vm.Jdwp jdwp = v.jdwp()) {
            jdwp.handshake();
            // Raw commands are given as command set and command: 1.15 is HoldEvents, 15.1 is
            // EventRequest.Set, 1.9 is Resume and 1.16 is ReleaseEvents.
            jdwp.command(1, 15, Vm.Jdwp.data());
            // a THREAD_START request, then the VM resumed: the program runs only once events are released
            jdwp.command(15, 1, ByteBuffer.allocate(6).put((byte) 6).put((byte) 0).putInt(0).flip());
            jdwp.command(1, 9, Vm.Jdwp.data());
            Thread.sleep(300);
            // Nothing arrives to read for 300 ms, so the held event was not sent.
            assertEquals(0, jdwp.in.available());
            jdwp.command(1, 16, Vm.Jdwp.data());
            byte[] event = jdwp.packet();
            // Offset 16 is the first event's kind. It follows the 11-byte header, the one-byte
            // suspend policy and the four-byte event count.
            assertEquals(6, event[16]);
        }
    }
}
