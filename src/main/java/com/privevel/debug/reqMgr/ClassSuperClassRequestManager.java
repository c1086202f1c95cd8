package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

// remote request to retrieve the superclass of a class from its type ID
// Command Signature: Superclass (* ClassType Command Set *)
// Command: 1      Reply:  (Basemetadata) classType;
public class ClassSuperClassRequestManager extends RequestManager{

    public ClassSuperClassRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {
        byte[] buf=inData[EventAndRequestState.DATA_BUFFER_IDX];
        int off=0;
        refType=BitManipulation.getInt(buf,off,true)-1;off+=4;

        superclass = EventAndRequestState.getSuperClass(refType);

        Reply reply =  new Reply(inData,id);
        if(superclass!=-2){            
            reply.putInt(superclass+1);
        }else reply.setError((short) 21);// error: has no superclass

        reply.send();
    }

    public  String toString() {
        return super.toString();
    }
    private int superclass;
    private int refType;

}
