/*
 * Answers a request for local variable values in a stack frame. It reads the thread ID, frame ID
 * and slot count, then for each entry asks EventAndRequestState for the value by slot and
 * signature byte. The tagged results are written to the reply. A failed lookup ends the loop, sets
 * the matching reply error, and only the values read before it are sent.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;
import jdwp.Value;

/**
    This class manages the StackFrame.GetValues request
 */

public class FrameGetValuesRequestManager extends RequestManager implements Misc,MiscSizes    
{
    /**
     * The thread and frame fields are overwritten by every request.
     */
    public int threadID;
    public long frameID;
    
    public FrameGetValuesRequestManager(RequestMediator mediator) {
        super(mediator);
    }
    
    public void manageRequest(int reqID, int dataLength, byte[][] bufs)
    {
        final int threadIDOffset = 0; 
        final int frameIDOffset = 4;
        final int noSlotsOffset = 12;
        final int slotsOffset = 16;
    
        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
        int off = 0;
        
        int     noSlots;
        int[]   vals;
        int     error = 0;

        threadID = BitManipulation.getInt(buf, off+threadIDOffset, true);
        frameID = BitManipulation.getLong(buf, off+frameIDOffset, true);
        // Only the low 32 bits of the eight-byte frame ID are kept, for example 0x0000000500000007
        // becomes 7.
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
        
        // Filled by each lookup: the tag at index 0, the high word of the value at 1 and the low
        // word at 2.
        vals=new int[3];

        Value[] values = new Value[noSlots];
        
        // vOff advances 5 bytes per entry, which matches the 5-byte minimum used in the bound
        // check.
        for(int i=0, vOff=off+slotsOffset; i < noSlots; i++)
        {
            // each slot entry is an int slot followed by a signature byte
            int slot = BitManipulation.getInt(buf, vOff, true);
            vOff+=4;

            int sigByte = buf[vOff];
            vOff++;
            
            error = EventAndRequestState.getValueByStackFrame(threadID, frameID, slot, sigByte, false, vals);
                    
            if (error < 0)
            {
                noSlots=i; //skips appending values[i]
                break;
            }
      
            // Joins the two words into one long, for example vals[1]=1 and vals[2]=-1 give
            // 0x00000001FFFFFFFF. Masking vals[2] stops its sign bit from filling the high word.
            values[i] = new Value((byte)vals[0],((long)vals[1] << 32)&(0xFFFFFFFF00000000l)|(vals[2]&0xffffffffl));
        }
        
        Reply repl = new Reply(bufs,reqID);
        
        // Codes -1 to -3 set an error; when every lookup succeeded, error is 0 and no case
        // matches.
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
        
        // After a failure this is the count of values read before it, so the reply lists only
        // those.
        repl.putInt(noSlots);
        
        for(int i=0;i < noSlots;i++)
            values[i].put(repl, true);
        
        repl.send();
    }
    
    public String toString()
    {
        return super.toString();
    }
}
