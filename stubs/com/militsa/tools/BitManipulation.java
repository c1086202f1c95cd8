/*
 * Stand-in for the embedded VM's com.militsa.tools.BitManipulation, which no registry serves: reads
 * and writes shorts, ints and longs in a byte array, big-endian or little-endian.
 */
package com.militsa.tools;

public final class BitManipulation {

    private BitManipulation() {
    }

    private static long get(byte[] buf, int offset, boolean bigEndian, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (buf[offset + (bigEndian ? i : size - 1 - i)] & 0xFF);
        }
        return value;
    }

    private static void put(byte[] buf, int offset, boolean bigEndian, int size, long value) {
        for (int i = 0; i < size; i++) {
            buf[offset + (bigEndian ? size - 1 - i : i)] = (byte) (value >>> (8 * i));
        }
    }

    public static short getShort(byte[] buf, int offset, boolean bigEndian) {
        return (short) get(buf, offset, bigEndian, 2);
    }

    public static int getInt(byte[] buf, int offset, boolean bigEndian) {
        return (int) get(buf, offset, bigEndian, 4);
    }

    public static long getLong(byte[] buf, int offset, boolean bigEndian) {
        return get(buf, offset, bigEndian, 8);
    }

    public static void putShort(byte[] buf, int offset, boolean bigEndian, short value) {
        put(buf, offset, bigEndian, 2, value);
    }

    public static void putInt(byte[] buf, int offset, boolean bigEndian, int value) {
        put(buf, offset, bigEndian, 4, value);
    }

    public static void putLong(byte[] buf, int offset, boolean bigEndian, long value) {
        put(buf, offset, bigEndian, 8, value);
    }
}
