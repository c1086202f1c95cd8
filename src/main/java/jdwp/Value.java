package jdwp;

import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * A tagged JDWP value.
 */
public class Value
    implements Tag
{
    public byte tag;

    public long data;

    public Value()
    {
    }


    public Value(byte t, long d)
    {
        init(t, d);
    }


    public void init(byte t, long d)
    {
        tag = t;
        data = d;
    }

    /**
     * Returns the size in bytes of a value with the given tag, without the tag.
     *
     * @param tag  the tag
     * @return     the size of the value
     */
    public static int sizeof(int tag)
    {
        switch (tag)
        {
            case 'Z':
            case 'B':
                return 1;
            case 'C':
            case 'S':
                return 2;
            case 'F':
            case 'I':
            case 's':
            case '[':
            case 't':
            case 'g':
            case 'c':
            case 'l':
            case 'L':
                return 4;
            case 'D':
            case 'J':
                return 8;
            case 'V':
                return 0;
            default:
                System.err.println("INVALID TAG (" + tag + ") in Value.sizeof()");
                return 0;
        }
    }


    // returns the offset following the written value

    /**
     * Writes the value to a byte array.
     *
     * @param buf     the buffer
     * @param i       offset to write at
     * @param putTag  whether the tag is written first
     * @return        the new offset, 0 for an invalid tag
     */
    public int put(byte[] buf, int i, boolean putTag)
    {
        if (putTag)
            buf[i++] = tag;
        switch (tag)
        {
            case 'Z':
            case 'B':
                buf[i] = (byte) (data & 0xFF);
                return i + 1;
            case 'C':
            case 'S':
                BitManipulation.putShort(buf, i, Misc.isBigEndian, (short) (data & 0xFFFF));
                return i + 2;
            case 'F':
            case 'I':
            case 's':
            case '[':
            case 't':
            case 'g':
            case 'c':
            case 'l':
            case 'L':
                BitManipulation.putInt(buf, i, Misc.isBigEndian, (int) data);
                return i + 4;
            case 'D':
            case 'J':
                BitManipulation.putLong(buf, i, Misc.isBigEndian, data);
                return i + 8;
            case 'V':
                return i;
            default:
                System.err.println("INVALID TAG (" + tag + ") in Value.put()");
                return 0;
        }
    }


    /**
     * Writes the value to a Reply.
     *
     * @param reply   the reply
     * @param putTag  whether the tag is written first
     */
    public void put(Reply reply, boolean putTag)
    {
        if (putTag)
            reply.putByte(tag);
        switch (tag)
        {
            case 'Z':
            case 'B':
                reply.putByte((byte) (data & 0xFF));
                return;
            case 'C':
            case 'S':
                reply.putShort((short) (data & 0xFFFF));
                return;
            case 'F':
            case 'I':
            case 's':
            case '[':
            case 't':
            case 'g':
            case 'c':
            case 'l':
            case 'L':
                reply.putInt((int) data);
                return;
            case 'D':
            case 'J':
                reply.putLong(data);
                return;
            case 'V':
                return;
            default:
                System.err.println("INVALID TAG (" + tag + ") in Value.put()");
                return;
        }
    }

    // stores value in Value v

    /**
     * Reads a tagged value from a buffer.
     *
     * @param v    the value to fill
     * @param buf  the buffer
     * @param i    offset of the tag
     * @return     the offset following the value, 0 for an invalid tag
     */
    public static int get(Value v, byte[] buf, int i)
    {
        byte tag = buf[i++];

        switch (tag)
        {
            case 'Z':
            case 'B':
                v.init(tag, buf[i++]);
                return i;
            case 'C':
            case 'S':
                v.init(tag, BitManipulation.getShort(buf, i, Misc.isBigEndian));
                return i + 2;
            case 'F':
            case 'I':
            case 's':
            case '[':
            case 't':
            case 'g':
            case 'c':
            case 'l':
            case 'L':
                v.init(tag, BitManipulation.getInt(buf, i, Misc.isBigEndian));
                return i + 4;
            case 'D':
            case 'J':
                v.init(tag, BitManipulation.getLong(buf, i, Misc.isBigEndian));
                return i + 8;
            case 'V':
                v.init(tag, 0);
                return i;
            default:
                System.err.println("INVALID TAG (" + tag + ") in Value.get()");
                return 0;
        }
    }

    /**
     * Returns the size, including the tag.
     *
     * @return    The size value
     */
    public int size()
    {
        return sizeof(tag) + 1;
    }

    /**
     * Returns the tag followed by the bytes of the data.
     *
     * @return    The string value
     */
    public String toString()
    {
        int hd, ld, i;

        StringBuilder s = new StringBuilder("[" + tag + ",");

        hd = (int) (data >>> 32l);
        ld = (int) (data & (~0l));

        i = 4;
        while (--i >= 0)
            s.append((hd >>> i * 8) & 0xFF).append(',');

        i = 4;
        while (--i > 0)
            s.append((ld >>> i * 8) & 0xFF).append(',');
        s.append((ld & 0xFF)).append(']');
        return s.toString();
    }
}
