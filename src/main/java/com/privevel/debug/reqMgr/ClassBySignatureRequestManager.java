/*
 * Looks up loaded types by a signature string read from the request data and replies with a match
 * count followed, for each match, by its type tag, its ID plus one and its initialization status.
 * When the lookup returns null, the handler replies with error 110 instead.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

// JDWP request:
// Command Signature: ClassBySignature (* VirtualMachine Command Set *)
// Command: 2;  Reply: (Basemetadata)int refType;
//                     * byte baseTypeTag;
//                       int    typeID;
//                       int status;
public class ClassBySignatureRequestManager extends RequestManager  {

    public ClassBySignatureRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {
        byte[] buf = inData[EventAndRequestState.DATA_BUFFER_IDX];
        String signature = EventAndRequestProductionTools.readString(buf,0);

        // array signatures are looked up as they are, class signatures without 'L' and ';'
        String name ;
        // Example: "[I" is searched as it stands, while "Ljava/lang/String;" becomes
        // "java/lang/String" once its first and last characters are dropped.
        if (signature.charAt(0)=='[') {
            name = signature ;
        } else {
            name = signature.substring (1, signature.length()-1);
        }
        //-------------------------------------------------------------

        this.signature = signature ;
        ids = EventAndRequestState.getTypeIDFromName(name.toCharArray ());

        // A null result is treated as an out-of-memory failure in the lookup: the handler prints a
        // line to standard output and replies with error 110 and no body.
        if (ids==null) {
            System.out.println("OutOfMemoryError in JDWP request: grow Java Heap size ");
            Reply err = new Reply(inData,id);
            err.setError((short) 110); // OUT_OF_MEMORY
            err.send();
            return;
        }

        Reply reply =  new Reply(inData,id);

        // An empty array is not an error; the reply then holds only a count of 0.
        int size = ids.length;
        reply.putInt (size) ;
        for (int i = 0; i < size; i++) {
            int typeID = ids[i];

            reply.putByte(EventAndRequestState.getTypeTag(typeID));
            reply.putInt(typeID+1);
            reply.putInt(EventAndRequestState.getInitializationStatus(typeID));
        }
        reply.send();
    }

    public  String toString() {
        return super.toString();
    }

    private int[]   ids ;
    private String  signature = "" ;
}
