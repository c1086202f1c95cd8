/*
 * Reads a Step modifier, three ints giving the thread, step size and step depth, and registers
 * them with EventDispatcher. A refusal from the host becomes an InvalidEventRequestException.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class StepEventModifier extends EventModifier
{
    public StepEventModifier(int evReqID, byte[] dataBuf, int offset)
    {
        super(evReqID, dataBuf, offset);
    }

    private int threadID;
    private int size;
    private int depth;

    public int readModifier()
    {
        threadID = BitManipulation.getInt(dataBuf, offset, true);
        // The size and depth are JDWP step constants and go to the host unchanged.
        size = BitManipulation.getInt(dataBuf, offset + 4, true);
        depth = BitManipulation.getInt(dataBuf, offset + 8, true);
        short errorCode;

        if ((errorCode = EventDispatcher.addStepModifier(evReqID, threadID, size, depth)) != 0)
        {
            throw new InvalidEventRequestException(errorCode);
        }

        // The modifier is three four-byte ints.
        return offset + 12;
    }

    public String toString()
    {
        return "Step modifier - threadID=" + threadID + " size=" + size + " depth=" + depth;
    }
}
