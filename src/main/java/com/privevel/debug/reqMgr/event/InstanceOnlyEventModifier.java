/*
 * Reads an InstanceOnly modifier, one object ID, and registers it with EventDispatcher. A refusal
 * from the host becomes an InvalidEventRequestException.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class InstanceOnlyEventModifier extends EventModifier
{
    public InstanceOnlyEventModifier(int evReqID, byte[] dataBuf, int offset)
    {
        super(evReqID, dataBuf, offset);
    }

    private int objectID;

    public int readModifier()
    {
        // Kept exactly as sent, unlike the class and type IDs of the other modifiers, which drop
        // 1.
        objectID = BitManipulation.getInt(dataBuf, offset, true);
        short errorCode;

        if ((errorCode = EventDispatcher.addInstanceOnlyModifier(evReqID, objectID)) != 0)
        {
            throw new InvalidEventRequestException(errorCode);
        }

        // The object ID takes four bytes.
        return offset + 4;
    }

    public String toString()
    {
        return "InstanceOnly modifier - objectID=" + objectID;
    }
}
