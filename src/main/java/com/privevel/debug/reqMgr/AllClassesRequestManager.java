/*
 * Answers a request for all loaded classes with one Reply: the class count, then for each class
 * its type tag, its ID plus one, its signature bytes and its initialization status. Class IDs and
 * per-class data come from EventAndRequestState. When DebugThread.VERBOSE is 2, a trace text is
 * also built in the sb field alongside the reply.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

// remote request to retrieve values from meta-data for all classes...
// Command Signature: AllClasses (* VirtualMachine Command Set *)
// Command: 3;   Reply: (Basemetadata)int classes;
//                      * byte refTypeTag; int typeID; string signature; int status;
public class AllClassesRequestManager extends RequestManager  {

    public AllClassesRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {

        int[] classIDs = EventAndRequestState.allClassesIds();
        int nbClasses = classIDs.length;

        Reply reply =  new Reply(inData,id);

        if(DebugThread.VERBOSE==2){
            sb = new StringBuilder();
            sb.append('(');
            sb.append(classIDs.length);
            sb.append(')');
            sb.append(' ');

        }
        reply.putInt(nbClasses);
        for(int i=0;i<nbClasses;i++) {
            int classID = classIDs[i];
            reply.putByte(EventAndRequestState.getTypeTag(classID));
            // The ID goes out plus one, so internal ID 0 is sent as 1; the handlers here that read
            // type IDs subtract one before lookup.
            reply.putInt(classID+1);
            byte[] sBuf = EventAndRequestState.getTypeSignatureByTypeID(classID);
            reply.putBytes(sBuf);
            int status = EventAndRequestState.getInitializationStatus(classID);
            reply.putInt(status);
            // sb is created only in a call made while VERBOSE is 2, but as a field it then stays
            // set for later calls.
            if(sb!=null) {
                sb.append(' ');
                sb.append(classID);
                sb.append("->");
                sb.append(sBuf);
            }
        }
        reply.send();
    }

    public  String toString() {
        return super.toString();
    }
    private StringBuilder sb;
}
