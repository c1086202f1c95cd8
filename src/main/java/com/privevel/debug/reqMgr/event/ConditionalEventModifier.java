/*
 * Reads the 4-byte expression ID of a conditional modifier and returns the offset after it.
 * Nothing is registered with EventDispatcher; the ID is only kept for toString.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class ConditionalEventModifier extends EventModifier
{
public ConditionalEventModifier(int evReqID, byte[]dataBuf, int offset)
    {
        super(evReqID, dataBuf, offset);
    }

    private int exprID;

    public int readModifier()
    {
        exprID = BitManipulation.getInt(dataBuf, offset, true);

        return offset + 4;
    }

    public String toString()
    {
        return "Conditional modifier (unsupported) - exprID=" + exprID;
    }
}
