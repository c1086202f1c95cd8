/*
 * Launches the VM as a separate java process running hostvm.Launcher with the agent on its class
 * path, and gives tests two ways onto its debug port: a JDI VirtualMachine through attach, or a
 * raw JDWP socket through jdwp. The process's stdout and stderr go to one temp file, read by
 * output and deleted by close, while exitCode waits for the process to end. Both connection
 * methods retry while the VM is still starting, and next takes events from a JDI queue with a
 * timeout so a test fails instead of hanging.
 */
package com.privevel.debug.vm;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The stand-in VM with the agent, started as its own process, and a debugger's ways in. */
final class Vm implements AutoCloseable {

    final Process process;
    final int port;
    final Path output;

    private Vm(Process process, int port, Path output) {
        this.process = process;
        this.port = port;
        this.output = output;
    }

    /**
     * Binds port 0 so the OS picks a free port, then releases it for the VM to take.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the VM listening on a free port, or with the given -D settings (vm.port among them). */
    static Vm start(String... settings) throws IOException {
        int port = freePort();
        // The class path is target/classes plus the jar or folder that holds ASM's ClassReader.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/classes" + File.pathSeparator
                        + org.objectweb.asm.ClassReader.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                "-Dvm.port=" + port));
        // Caller settings come after the default -Dvm.port, and the loop below copies any vm.port
        // among them into port, so connections go to the port the VM was given; substring(10)
        // drops the ten characters of -Dvm.port=.
        command.addAll(List.of(settings));
        command.add("hostvm.Launcher");
        for (String s : settings) {
            if (s.startsWith("-Dvm.port=")) {
                port = Integer.parseInt(s.substring(10));
            }
        }
        Path output = Files.createTempFile("vm", ".out");
        // stderr is merged into stdout and both go to the temp file that output reads.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        return new Vm(p, port, output);
    }

    /** Attaches JDI as jdb does, and takes the VM_START event. */
    VirtualMachine attach() throws Exception {
        AttachingConnector c = Bootstrap.virtualMachineManager().attachingConnectors().stream()
                .filter(a -> a.name().equals("com.sun.jdi.SocketAttach")).findFirst().get();
        Map<String, Connector.Argument> args = c.defaultArguments();
        args.get("hostname").setValue("127.0.0.1");
        args.get("port").setValue(Integer.toString(port));
        // Up to 101 tries with 100 ms between them, about ten seconds, while the VM may not be
        // listening yet; only IOException is retried, and the last one is rethrown.
        for (int i = 0;; i++) {
            try {
                VirtualMachine vm = c.attach(args);
                // The start event is taken here, so tests begin with it consumed.
                next(vm);
                return vm;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The next event set's first event. */
    static Event next(VirtualMachine vm) throws InterruptedException {
        // Waits at most ten seconds; the set is not resumed here, so the VM stays as the set's
        // suspend policy left it until the caller resumes it.
        EventSet set = vm.eventQueue().remove(10_000);
        if (set == null) {
            throw new AssertionError("no event");
        }
        return set.iterator().next();
    }

    int exitCode() throws InterruptedException {
        // Gives the process 20 seconds to end before failing.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the VM did not end");
        }
        return process.exitValue();
    }

    String output() throws IOException {
        return Files.readString(output);
    }

    @Override
    public void close() throws IOException {
        // Kills the process whether or not it has already ended.
        process.destroyForcibly();
        Files.deleteIfExists(output);
    }

    /** A plain JDWP connection, for what JDI has no call for. */
    Jdwp jdwp() throws Exception {
        // Same retry as attach: up to 101 tries, 100 ms apart.
        for (int i = 0;; i++) {
            try {
                return new Jdwp(new Socket("127.0.0.1", port));
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static final class Jdwp implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        /**
         * Error code of the last reply that command read; zero means no error.
         */
        short error;
        /**
         * Last packet ID used; each command takes the next one, starting at 1.
         */
        private int ids;

        Jdwp(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void handshake() throws IOException {
            // Sends the 14 ASCII bytes of the JDWP handshake and reads the 14 bytes the VM answers
            // with.
            out.write("JDWP-Handshake".getBytes(StandardCharsets.US_ASCII));
            in.readFully(new byte[14]);
        }

        /** Sends a command and returns its reply's data; events that come first are skipped. */
        ByteBuffer command(int set, int cmd, ByteBuffer data) throws IOException {
            int id = ++ids;
            // The 11-byte header is length, ID, flags 0 for a command, set and command; only
            // data.array() up to data.limit() is sent, so data must be a flipped heap buffer whose
            // content starts at index 0.
            out.writeInt(11 + data.limit());
            out.writeInt(id);
            out.writeByte(0);
            out.writeByte(set);
            out.writeByte(cmd);
            out.write(data.array(), 0, data.limit());
            // Any packet that is not the reply to this ID, such as an event command from the VM,
            // is read and dropped.
            while (true) {
                byte[] packet = packet();
                ByteBuffer b = ByteBuffer.wrap(packet);
                if (b.getInt(4) == id && (packet[8] & 0x80) != 0) {
                    error = b.getShort(9);
                    // The slice starts at the reply data, just after the two-byte error code at
                    // offset 9.
                    return b.position(11).slice();
                }
            }
        }

        /** The next whole packet, header included. */
        byte[] packet() throws IOException {
            int length = in.readInt();
            byte[] packet = new byte[length];
            // The length is written back at the front so offsets in the array match the wire: ID
            // at 4, flags at 8.
            ByteBuffer.wrap(packet).putInt(length);
            in.readFully(packet, 4, length - 4);
            return packet;
        }

        /**
         * Big-endian ints back to back, the byte order JDWP uses, flipped and ready for command.
         */
        static ByteBuffer data(int... ints) {
            ByteBuffer b = ByteBuffer.allocate(4 * ints.length);
            for (int i : ints) {
                b.putInt(i);
            }
            return b.flip();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
