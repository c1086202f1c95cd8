/*
 * Maps a class object ID from the request to the type it reflects and replies with that type's tag
 * and its ID plus one; an unknown class object gets ERROR_INVALID_OBJECT with no body.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

// remote request to retrieve a reflected type from its class object ID
// Command Signature: ReflectedType (* ClassObjectReference Command Set *)
// Command: 1
public class ClassObjectReflectedType extends RequestManager{

    public ClassObjectReflectedType(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {
        byte[] buf=inData[EventAndRequestState.DATA_BUFFER_IDX];
        int off=0;
        // The class object ID is used as read, without the minus-one step applied to incoming type
        // IDs.
        classObject=BitManipulation.getInt(buf,off,true);off+=4;

        Reply reply =  new Reply(inData,id);
        int reflectedTypeID = EventAndRequestState.getTypeIDFromClassObject(classObject);
        if(reflectedTypeID==-1) reply.setError(ERROR_INVALID_OBJECT);
        else{
            reply.putByte(EventAndRequestState.getTypeTag(reflectedTypeID));
            reply.putInt(reflectedTypeID+1);
        }
        reply.send();
    }

    public  String toString() {
        return super.toString();
    }
    private int classObject;
    private int reflectedType;
    private String classname;
}
