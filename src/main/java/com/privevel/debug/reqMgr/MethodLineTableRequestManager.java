/*
 * Builds the line table reply for a method. It reads the class and method IDs and asks nbLines for
 * the line count. Then it does one of three things: sets error 23 for -1; writes -1, -1 and 0 for
 * -2; or fills an array through lineTable and writes the start, end, count and one pair per line.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 This class manages the Method.LineTable request
 */

public class MethodLineTableRequestManager extends RequestManager 
{
    private int refTypeId;
    private int methodId;

    public MethodLineTableRequestManager(RequestMediator mediator) {
        super(mediator);
    }
    
    public void manageRequest(int reqID, int dataLength, byte[][] bufs)
    {
        int nbLines;
        final int startLocationOffset=0;
        final int endLocationOffset=8;
        final int nbLinesOffset = 16;
        final int lineTableOffset = 20;
        
        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
        // The class ID is read at byte 4 and the method ID at byte 8.
        int off=4;
        
        // Per qualche motivo il refTypeId ha un valore + 1
        refTypeId = BitManipulation.getInt(buf, off, true)-1;
        off+=4;
        
        methodId = BitManipulation.getInt(buf, off, true);
        off+=4;
        
        // (start, end, nbLines)
        // Lines List <line, codeIndex>
        
        Reply repl = new Reply(bufs,reqID);

        long[] vals;
        
        nbLines = EventAndRequestState.nbLines(refTypeId,methodId);
        
        if(nbLines == -1)
        {
            repl.setError((short)23);
        }
        // NATIVE
        else if(nbLines == -2)
        {
            repl.putLong(-1L);
            repl.putLong(-1L);
            repl.putInt(0);
        }
        else
        {
            // start&end idx, nbLines, (line, codeIdx)+
            int len = nbLines*2+2;
            // Two longs for start and end plus two per line, so 3 lines need 8 entries.
            vals = new long[len];
            
            EventAndRequestState.lineTable(refTypeId,methodId,vals);
            
            repl.putLong(vals[0]);
            repl.putLong(vals[1]);
            repl.putInt(nbLines);
            
	        off=lineTableOffset;

            // i starts at 2 and moves two steps per pass, writing entry i as a long and entry i+1
            // as an int. With len 8, the pairs are (2,3), (4,5) and (6,7).
            for(int i=1;++i < len;)
	        {
	            repl.putLong(vals[i++]);
                repl.putInt((int)vals[i]);
	        }
        }
        
        repl.send();
    }
    
    public String toString()
    {
        return super.toString();
    }
}
