/*
 * Reads a FieldOnly modifier, a reference type ID and an eight-byte field ID, and registers the
 * type and the field index with EventDispatcher. A refusal from the host becomes an
 * InvalidEventRequestException.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class FieldOnlyEventModifier extends EventModifier
{
    public FieldOnlyEventModifier(int evReqID, byte[] dataBuf, int offset)
    {
        super(evReqID, dataBuf, offset);
    }

    //refTypeID starts from 1
    private int refTypeID;
    // a field ID is the declaring type ID + 1, then the field's index
    private int fieldIndex;

    public int readModifier()
    {
        // The wire type ID is one more than the index, so 1 becomes 0.
        refTypeID = BitManipulation.getInt(dataBuf, offset, true) - 1;
        // Only the index half of the field ID is read. Offset+4 holds its declaring-type half,
        // which is skipped.
        fieldIndex = BitManipulation.getInt(dataBuf, offset + 8, true);
        short errorCode;

        if ((errorCode = EventDispatcher.addFieldOnlyModifier(evReqID, refTypeID, fieldIndex)) != 0)
        {
            throw new InvalidEventRequestException(errorCode);
        }

        // The modifier is the four-byte type ID plus the eight-byte field ID.
        return offset + 12;
    }

    public String toString()
    {
        return "FieldOnly modifier - refTypeID=" + refTypeID + " field=" + fieldIndex;
    }
}
