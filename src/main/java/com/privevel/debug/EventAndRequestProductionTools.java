/*
 * Helpers shared by the request managers and the event dispatcher: a hexadecimal dump of a buffer
 * for the verbose log, and JDWP strings (an int length, then the UTF-8 bytes) read from and written
 * to a buffer.
 */
package com.privevel.debug;

import com.militsa.tools.BitManipulation;

import java.nio.charset.StandardCharsets;

public class EventAndRequestProductionTools {

    /**
     * Prints the first length bytes of buf in hexadecimal, sixteen a line, through DebugThread.debug.
     */
    public static void debugBuffer(String title, byte[] buf, int length) {
        StringBuilder sb = new StringBuilder(title).append(" (").append(length).append(" bytes)");
        for (int i = 0; i < length; i++) {
            sb.append(i % 16 == 0 ? "\n  " : " ");
            sb.append(Character.forDigit((buf[i] >> 4) & 0xF, 16)).append(Character.forDigit(buf[i] & 0xF, 16));
        }
        DebugThread.debug(sb.toString());
    }

    /**
     * Reads the JDWP string at offset: its length in bytes, then its UTF-8 bytes.
     */
    public static String readString(byte[] buf, int offset) {
        int length = BitManipulation.getInt(buf, offset, true);
        return new String(buf, offset + 4, length, StandardCharsets.UTF_8);
    }

    /**
     * Writes s at offset as a JDWP string and returns the offset after it.
     */
    public static int writeString(byte[] buf, int offset, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        BitManipulation.putInt(buf, offset, true, bytes.length);
        System.arraycopy(bytes, 0, buf, offset + 4, bytes.length);
        return offset + 4 + bytes.length;
    }
}
