package com.privevel.debug.reqMgr.event;

/**
 * A modifier of an EventRequest.Set packet: it reads its fields from the request data at offset and
 * hands them to the host for the event request evReqID.
 */
public abstract class EventModifier
{
    protected final int evReqID;
    protected final byte[] dataBuf;
    protected final int offset;

    public EventModifier(int evReqID, byte[] dataBuf, int offset)
    {
        this.evReqID = evReqID;
        this.dataBuf = dataBuf;
        this.offset = offset;
    }

    /**
     * Reads the modifier and adds it to the event request.
     *
     * @return the offset after the modifier
     * @throws InvalidEventRequestException when the host refuses the modifier
     */
    public abstract int readModifier();
}
