/*
 * Sets local variables in a stack frame. It reads the thread ID, frame ID and slot count. Each
 * entry is an int slot followed by a tagged value decoded with Value.get, and its tag and data go
 * to EventAndRequestState.setValueByStackFrame. The reply carries no values, only an error when a
 * call returned -1, -2 or -3.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;
import jdwp.Value;

/**
    This class manages the StackFrame.SetValues request
 */

public class FrameSetValues extends RequestManager implements Misc, MiscSizes    
{
    private int threadID;
    private long frameID;
    
    public FrameSetValues(RequestMediator mediator) {
        super(mediator);
    }
    
    public void manageRequest(int reqID, int dataLength, byte[][] bufs)
    {
        final int threadIDOffset = 0;
        final int frameIDOffset = 4;
        final int noSlotsOffset = 12;
        final int slotsOffset   = 16;

        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
        int off = 0;
        int noSlots;
        int error = 0;
        
        threadID = BitManipulation.getInt(buf, off+threadIDOffset, true);
        frameID = BitManipulation.getLong(buf, off+frameIDOffset, true);
        // Keeps only the low 32 bits of the eight-byte frame ID, as the other frame requests do.
        frameID &= 0x00000000ffffffffL;
        noSlots = BitManipulation.getInt(buf, off+noSlotsOffset, true);
        
        // each slot entry needs at least 5 bytes of request data
        if (noSlots < 0 || noSlots > (buf.length - off - slotsOffset) / 5)
        {
            Reply errRepl = new Reply(bufs,reqID);
            errRepl.setError((short)103);
            errRepl.send();
            return;
        }
        
        // A single Value is reused for every entry; Value.get overwrites it and returns the offset
        // just past the decoded value.
        Value val = new Value();

        int vOff = off + slotsOffset;
        for(int i=0; i < noSlots; i++)
        {
            int slot = BitManipulation.getInt(buf, vOff, true);
            vOff+=4;
            
            vOff = Value.get(val,buf,vOff);

            error = EventAndRequestState.setValueByStackFrame(threadID, frameID,slot,val.tag,val.data);
            
            if (error < 0)
            {
                noSlots=i;
            }
        }
        
        Reply repl = new Reply(bufs,reqID);
        
        switch(error)
        {
        case -1:
            repl.setError(ERROR_INVALID_THREAD);
            break;
        case -2:
            repl.setError((short)30);
            break;
        case -3:
            repl.setError(ERROR_INVALID_OBJECT);
            break;
        }
        
        // vOff here is the offset just past the last parsed entry.
        repl.setOffset(vOff);
        repl.send();
    }
    
    public String toString()
    {
        return super.toString();
    }
}
