/*
 * Runs the VM with a session setting, ends it through JDI, then parses the session file it wrote:
 * a length-prefixed VM class name, the command line as space-terminated words plus a newline, then
 * each JDWP packet as it went over the wire. A second test gives a folder instead of a file and
 * checks the name the VM chooses.
 */
package com.privevel.debug.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionRecordingTest {

    @Test
    void theSessionFileHoldsTheVmNameTheCommandLineAndEveryPacket(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("session.dbg");
        // exit(0) ends the VM, and exitCode waits for that, so the file is complete before it is
        // read.
        try (Vm v = Vm.start("-Dvm.session=" + file, "-Dvm.commandLine=Demo one two")) {
            v.attach().exit(0);
            assertEquals(0, v.exitCode());
        }
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file));
        byte[] name = new byte[b.get()];
        b.get(name);
        assertEquals("hostvm.Launcher", new String(name, StandardCharsets.UTF_8));
        // Each word is followed by a space, the last one included, then a newline.
        byte[] line = "Demo one two \n".getBytes(StandardCharsets.UTF_8);
        byte[] recorded = new byte[line.length];
        b.get(recorded);
        assertEquals(new String(line, StandardCharsets.UTF_8), new String(recorded, StandardCharsets.UTF_8));

        List<String> commands = new ArrayList<>();
        while (b.hasRemaining()) {
            int start = b.position();
            int length = b.getInt();
            // Each packet starts with its int length; a flags byte at offset 8 with bit 0x80 clear
            // marks a command, whose set and number sit at 9 and 10, while replies are skipped.
            // The 64.100 entry shows that packets sent by the VM are recorded too.
            if ((b.get(start + 8) & 0x80) == 0) {
                commands.add(b.get(start + 9) + "." + b.get(start + 10));
            }
            b.position(start + length);
        }
        assertEquals("1.7", commands.get(0)); // IDSizes, JDI's first command
        assertTrue(commands.contains("64.100")); // the VM_START event
        assertEquals("1.10", commands.get(commands.size() - 1)); // Exit
    }

    @Test
    void inAFolderTheSessionFileIsNamedByDateAndMainClass(@TempDir Path dir) throws Exception {
        try (Vm v = Vm.start("-Dvm.session=" + dir)) {
            v.attach().exit(0);
            assertEquals(0, v.exitCode());
        }
        String[] files = dir.toFile().list();
        assertEquals(1, files.length);
        // Eight date digits, a dash, then hours, minutes and seconds marked h, m and s, then the
        // main class name.
        assertTrue(files[0].matches("\\d{8}-\\d\\dh\\d\\dm\\d\\ds_Demo\\.dbg"), files[0]);
        assertTrue(new File(dir.toFile(), files[0]).length() > 20);
    }
}
