/*
 * Checks the file that SessionRecorder writes. The file holds one leading byte (2 here), then the
 * VM class name, then each argument followed by a space, then a newline. After that come each
 * packet's header and the data bytes that its length leaves after the 11-byte header. A packet
 * whose length is shorter than the header stops the recording for good.
 */
package com.privevel.debug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionRecorderTest {

    @Test
    void writesNameCommandLineAndWholePacketsAndStopsOnAShortHeader(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("session.dbg");
        SessionRecorder recorder = new SessionRecorder(file.toString());
        recorder.start();
        recorder.recordVmClassName("Vm");
        recorder.recordCommandLine(new String[] { "-a", "b" });
        // The length of 13 minus the 11-byte header leaves 2 data bytes, so only 7 and 8 of the
        // four-byte buffer reach the file.
        byte[] header = { 0, 0, 0, 13, 0, 0, 0, 1, 0, 1, 1 };
        // the data buffer is longer than the packet: only its first two bytes are recorded
        recorder.record(header, new byte[] { 7, 8, 9, 9 });
        // A length of 10 is less than the 11-byte header, so this packet writes nothing and
        // recording stops.
        recorder.record(new byte[] { 0, 0, 0, 10, 0, 0, 0, 2, 0, 1, 1 }, new byte[8]);
        assertFalse(recorder.isRecording());
        assertTrue(recorder.getLog().contains("less than the header's length"));
        // Once recording has stopped, even a valid packet is dropped, so the file ends with the
        // first packet.
        recorder.record(header, new byte[] { 7, 8 });

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(2);
        expected.write("Vm-a b \n".getBytes());
        expected.write(header);
        expected.write(new byte[] { 7, 8 });
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file));
    }
}
