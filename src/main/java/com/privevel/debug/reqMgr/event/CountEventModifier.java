/*
 * Parses a count modifier: the 4-byte count at the offset is registered with EventDispatcher for
 * this event request, and the offset just past it is returned.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class CountEventModifier extends EventModifier
{
	public CountEventModifier(int evReqID, byte[]dataBuf, int offset)
    {
        super(evReqID, dataBuf, offset);
    }

	private int count;

    public int readModifier()
    {
        count = BitManipulation.getInt(dataBuf, offset, true);
	
	
		short errorCode;
	
		// A nonzero result is thrown as InvalidEventRequestException, so the offset is returned
		// only when the count is accepted.
		if ((errorCode = EventDispatcher.addCountModifier(evReqID, count)) !=0)
		{
			throw new InvalidEventRequestException(errorCode);
		}
		return offset + 4;
    }

    public String toString()
    {
        return "Count modifier - count=" + count;
    }
}
