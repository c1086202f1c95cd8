/*
 * Checks that the jdwp package's Value and Location encodings come back unchanged after being
 * written to a byte array and read again.
 */
package jdwp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ValueLocationTest {

    @Test
    void valuesKeepTheirSizeAndSignWhenWrittenAndReadBack() {
        byte[] buf = new byte[32];
        int end = new Value((byte) 'S', -2).put(buf, 0, true);
        end = new Value((byte) 'J', Long.MIN_VALUE + 5).put(buf, end, true);
        end = new Value((byte) 's', 77).put(buf, end, true);
        // Tag byte plus data: a short takes 2 bytes, a long 8 and an 's' value 4, so the three end
        // at 3 + 9 + 5 = 17.
        assertEquals(1 + 2 + 1 + 8 + 1 + 4, end);

        Value v = new Value();
        int off = Value.get(v, buf, 0);
        // The short -2 reads back negative, so reading sign-extends it.
        assertEquals(-2, v.data);
        off = Value.get(v, buf, off);
        assertEquals(Long.MIN_VALUE + 5, v.data);
        off = Value.get(v, buf, off);
        assertEquals('s', v.tag);
        assertEquals(77, v.data);
        assertEquals(end, off);
    }

    @Test
    void locationClassIdsAreOneMoreOnTheWire() {
        byte[] buf = new byte[MiscSizes.LOCATION_SIZE];
        assertEquals(MiscSizes.LOCATION_SIZE, new Location((byte) 1, 0, 8, 3, 42L).put(buf, 0));
        assertEquals(1, buf[4]);
        assertEquals(9, buf[8]);

        // Reading the bytes back gives a Location equal to the one written, so whatever the writer
        // adds to the class ID, the reader takes off again.
        assertEquals(new Location((byte) 1, 0, 8, 3, 42L), new Location(buf, 0));
    }
}
