package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

// JDWP request to retrieve values from meta-data for all
// threads in the VM
// Command Signature: AllThreads (* VirtualMachine Command Set *)
// Command: 4;   Reply: (Basemetadata)int threads;
//                      * threadID;
public class AllThreadsRequestManager extends RequestManager  {

    public AllThreadsRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {

        thrIDs = EventAndRequestState.allThreadsIds();
        int nbThreads = thrIDs.length;

        Reply reply =  new Reply(inData,id);

        reply.putInt(nbThreads);
        for(int i=-1;++i<nbThreads;) {
            reply.putInt(thrIDs [i]);
        }

        reply.send();
    }

    public  String toString() {
        return super.toString();
    }

    private int[] thrIDs;
}
