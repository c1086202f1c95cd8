/*
 * Writes a run of values into an array object. The request holds the array ID, the first index, a
 * count and then count raw values, and each value is stored at consecutive indexes from the first
 * index. The width of a value is not sent but is worked out from the command length. A bad count
 * is refused with error 504 before anything is written, and the decoded fields stay readable after
 * the call.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

import jdwp.Misc;
import jdwp.MiscSizes;

//-------------------------------------------------------------------------
// (BaseMetadata)int arrayID; int firstIndex; int length;(tag "value")<length>
//Command Signature: SetValues (* ArrayReference Command Set *)
//Command: 3;   Reply: void

public class ArraySetValues extends RequestManager implements Misc,MiscSizes {

    public ArraySetValues(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {
        byte[] buf=inData[EventAndRequestState.DATA_BUFFER_IDX];
        int off=0;
        //---------------------------------------------------------------------
        arrayID=BitManipulation.getInt(buf, off, true);off+=4;

        fromIndex=BitManipulation.getInt(buf, off, true);off+=4;

        int noValues=length=BitManipulation.getInt(buf, off, true);
        off+=4;

        // Each value takes at least one byte, so a count larger than the bytes left in buf after
        // the 12-byte header is rejected, as is a negative one.
        if(noValues<0 || noValues>buf.length-off){
            Reply err =  new Reply(inData,id);
            err.setError((short) 504);
            err.send();
            return;
        }

        values=new long[noValues];

        // size in bytes of one value, derived from the remaining payload
        int unit = noValues > 0 ? (cmdLen - 4 - 4 - 4)/noValues : 0;
        // Example: cmdLen 28 with a count of 2 gives (28-12)/2 = 8, so two 8-byte values are read;
        // a width other than 1, 2, 4 or 8 leaves value at 0 and does not move off.
        for(int i=0;i<noValues;i++){// length could be 0
            long value=0;
            switch(unit) {
                case 1 : //boolean, byte (1 byte)
                    {
                        value=buf[off++];
                    }break;
                case 2 : // short, char (2 bytes)
                    {
                        value=BitManipulation.getShort(buf, off, true);off+=2;
                    }break;
                case 4 : //int, float(4 bytes)
                    {
                        value=BitManipulation.getInt(buf, off, true);off+=4;
                    }break;
                case 8 : //long, double(8 bytes)
                    {
                        value=BitManipulation.getLong(buf, off, true);off+=8;
                    }break;
            }
            values[i]=value;
            // Each value is stored as soon as it is read, so the array is updated in order from
            // fromIndex upward.
            EventAndRequestState.setArrayValue(arrayID, i+fromIndex, value);
        }

        Reply reply =  new Reply(inData,id);
        reply.send();
    }

    public  String toString() {
        return super.toString();
    }

    public int arrayID;

    public int fromIndex;
    public int length;
    public long values[];

}
