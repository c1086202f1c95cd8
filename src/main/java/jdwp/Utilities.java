/*
 * Readable forms of JDWP packets, for the session recorder's log.
 */
package jdwp;

import com.militsa.tools.BitManipulation;

public class Utilities {

    /**
     * The header's fields (length, id, flags, then command set and command, or error code for a
     * reply) and the data bytes that the length declares, in hexadecimal.
     */
    public static String toStringPacket(byte[] header, byte[] data) {
        int length = BitManipulation.getInt(header, Misc.LENGTH_OFFSET, Misc.isBigEndian);
        StringBuilder sb = new StringBuilder("length=").append(length);
        sb.append(" id=").append(BitManipulation.getInt(header, Misc.REQ_ID_OFFSET, Misc.isBigEndian));
        sb.append(" flags=").append(header[Misc.FlagsOffset]);
        if ((header[Misc.FlagsOffset] & Misc.REPLY_MASK) != 0) {
            sb.append(" error=").append(BitManipulation.getShort(header, Misc.ERROR_CODE_OFFSET, Misc.isBigEndian));
        } else {
            sb.append(" command=").append(header[Misc.CommandSetOffset]).append('.').append(header[Misc.CommandOffset]);
        }
        sb.append(" data=[");
        int size = data == null ? 0 : Math.min(data.length, Math.max(0, length - Misc.RequestHeaderSize));
        for (int i = 0; i < size; i++) {
            sb.append(i == 0 ? "" : " ").append(Integer.toHexString(data[i] & 0xFF));
        }
        return sb.append(']').toString();
    }
}
