package com.privevel.debug.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ToolsTest {

    @Test
    void utfBytesTakeOneTwoOrThreeBytesAndNulTakesTwo() {
        assertArrayEquals(new byte[] { 'A' }, Tools.getUTFBytes("A"));
        assertArrayEquals(new byte[] { (byte) 0xC3, (byte) 0xA9 }, Tools.getUTFBytes("\u00e9"));
        assertArrayEquals(new byte[] { (byte) 0xE2, (byte) 0x82, (byte) 0xAC }, Tools.getUTFBytes("\u20ac"));
        assertArrayEquals(new byte[] { (byte) 0xC0, (byte) 0x80 }, Tools.getUTFBytes("\u0000"));
    }

    @Test
    void arraysCompareByValueOrByReference() {
        Object[] a = { "x", new String("y") };
        Object[] b = { "x", new String("y") };
        assertTrue(Tools.arrayCompareVals(a, 0, b, 0, 2));
        assertFalse(Tools.arrayCompareVals(a, 0, new Object[] { "x", "z" }, 0, 2));
        assertFalse(Tools.arrayCompareRef(a, 0, b, 0, 2));
    }
}
