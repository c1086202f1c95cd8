/*
 * Reads an ExceptionOnly modifier of six bytes, a class ID and then two flag bytes, and registers
 * it with EventDispatcher for the event request. A refusal from the host becomes an
 * InvalidEventRequestException that carries the host's error code.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class ExceptionOnlyEventModifier extends EventModifier
{
    public ExceptionOnlyEventModifier(int evReqID, byte[] dataBuf, int offset)
    {
        super(evReqID, dataBuf, offset);
    }

    //exceptionClassID starts from 1, 0 means any exception
    private int exceptionClassID;
    private boolean caught;
    private boolean uncaught;

    public int readModifier()
    {
        // A wire value of 0 becomes -1, meaning any exception, and a wire 5 becomes class 4.
        exceptionClassID = BitManipulation.getInt(dataBuf, offset, true) - 1;
        // Any nonzero byte counts as true.
        caught = dataBuf[offset + 4] != 0;
        uncaught = dataBuf[offset + 5] != 0;
        short errorCode;

        if ((errorCode = EventDispatcher.addExceptionOnlyModifier(evReqID, exceptionClassID, caught, uncaught)) != 0)
        {
            throw new InvalidEventRequestException(errorCode);
        }

        // The modifier is the four-byte class ID plus the two flag bytes.
        return offset + 6;
    }

    public String toString()
    {
        return "ExceptionOnly modifier - exceptionClassID=" + exceptionClassID + " caught=" + caught + " uncaught=" + uncaught;
    }
}
