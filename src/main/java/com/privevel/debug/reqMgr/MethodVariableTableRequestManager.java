/*
 * Builds the variable table reply for a method. It reads the class ID (minus one) and the method
 * ID and writes two ints from getSlotsAndArgsInfosByMethod. Then, for each five-long record from
 * variableTable, it writes the code index, name, signature, length and slot. Name and signature
 * are numbers turned into strings with getInternalName. When variableTable returns null, error 23
 * is set after the two counts were already written.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

/**
 Manages the MethodVariableTable
 */

public class MethodVariableTableRequestManager extends RequestManager implements Misc,MiscSizes
{
    private int refTypeId;
    private int methodId;
    
    public MethodVariableTableRequestManager(RequestMediator mediator) {
        super(mediator);
    }
    
    public void manageRequest(int reqID, int dataLength, byte[][] bufs)
    {
        final int methodIdOffset=4;
        
        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
        int off = methodIdOffset;
        
        // Reduced by one in the same way as in the line table request.
        refTypeId = BitManipulation.getInt(buf, off, true)-1;
        off+=4;
        
        methodId = BitManipulation.getInt(buf, off, true);

        int[] slotsAndArgs = EventAndRequestState.getSlotsAndArgsInfosByMethod(refTypeId, methodId);

        Reply repl = new Reply(bufs,reqID);

        // argCnt
        repl.putInt(slotsAndArgs[0]);
        
        // slots
        repl.putInt(slotsAndArgs[1]);
        
        // Records are five longs each: code index, name number, signature number, length and slot.
        long[] vars = EventAndRequestState.variableTable(refTypeId, methodId);
    
        if (vars != null)
        {
            // i advances five times inside the body, once per field of the record.
            for(int i=0; i < vars.length;)
            {
                // codeIdx
                repl.putLong(vars[i++]);

                // name
                String name = EventAndRequestState.getInternalName((int)vars[i++]);
                repl.putString(name);
                // sig
                String sig = EventAndRequestState.getInternalName((int)vars[i++]);
                repl.putString(sig);
                // length
                repl.putInt((int)vars[i++]);
                // slot
                repl.putInt((int)vars[i++]);
            } // for
        } // if
        else
        {
            repl.setError((short)23);
        }

        repl.send();
    }
    
    public String toString()
    {
        return super.toString();
    }
}
