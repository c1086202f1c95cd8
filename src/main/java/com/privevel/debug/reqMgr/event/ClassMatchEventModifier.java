/*
 * Parses a class-match modifier. The pattern string at the offset goes to
 * EventDispatcher.addClassMatchModifier for this event request, and the offset after it is
 * returned for the next modifier.
 */
package com.privevel.debug.reqMgr.event;

import com.privevel.debug.EventAndRequestProductionTools;

public class ClassMatchEventModifier extends EventModifier
{
    public ClassMatchEventModifier(int evReqID, byte[]dataBuf, int offset)
    {
        super(evReqID, dataBuf, offset);
    }

	private String classPattern;

    /**
     * For example, the pattern "Foo" read at offset 8 returns 8 + 4 + 3 = 15.
     */
    public int readModifier()
    {
		classPattern = EventAndRequestProductionTools.readString(dataBuf, offset);
		short errorCode;
	
		// Any nonzero error code throws InvalidEventRequestException holding that code; only zero
		// lets parsing continue.
		if ((errorCode = EventDispatcher.addClassMatchModifier(evReqID, classPattern)) != 0)
		{
			throw new InvalidEventRequestException(errorCode);
		}
	
		// skip the 4-byte length prefix and the pattern itself
        return offset + 4 + classPattern.length();
    }

    public String toString()
    {
        return "ClassMatch modifier - classPattern=" + classPattern;
    }
}
