/*
 * Parses a class-only modifier: it reads a 4-byte class ID, converts it to a zero-based ID,
 * registers it with EventDispatcher, and returns the offset four bytes further on.
 */
package com.privevel.debug.reqMgr.event;

import com.militsa.tools.BitManipulation;

public class ClassOnlyEventModifier extends EventModifier
{
    public ClassOnlyEventModifier(int evReqID, byte[]dataBuf, int offset)
    {
        super(evReqID, dataBuf, offset);
    }

	//classID starts from 1
	private int classID;

    public int readModifier()
    {
		// Wire IDs begin at 1, so a received 5 becomes internal ID 4.
		classID = BitManipulation.getInt(dataBuf, offset, true) - 1;
		short errorCode;
	
		if ((errorCode = EventDispatcher.addClassOnlyModifier(evReqID, classID)) != 0)
		{
			throw new InvalidEventRequestException(errorCode);
		}

        return offset + 4;
    }

    public String toString()
    {
        return "ClassOnly modifier - classID=" + classID;
    }
}
