package com.privevel.debug.reqMgr.event;

/**
 * Thrown when the host refuses a modifier; errorCode is the JDWP error of the reply.
 */
public class InvalidEventRequestException extends RuntimeException
{
    public final short errorCode;

    public InvalidEventRequestException(short errorCode)
    {
        super("JDWP error " + errorCode);
        this.errorCode = errorCode;
    }
}
