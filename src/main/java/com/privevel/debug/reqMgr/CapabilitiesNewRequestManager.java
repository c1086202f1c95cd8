/*
 * Replies to a capabilities query with a fixed list of 25 booleans taken from constants in this
 * class, written in a set order into a Reply built by the inherited createReply. Only CanPopFrames
 * is true; every other flag, including each reserved slot, is false.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.support.Reply;

// JDWP request: returns capabilities of debugged machine
// Command Signature: CapabilitiesNew (* VirtualMachine Command Set *)
// Command: 17;   Reply: (Basemetadata) bool
public class CapabilitiesNewRequestManager extends VMCapabilitiesRequestManager {

    public CapabilitiesNewRequestManager(RequestMediator mediator) {
        super(mediator);
    }

    public void manageRequest(int id, int cmdLen,  byte[][] inData) {

        // The Reply comes from createReply in VMCapabilitiesRequestManager rather than from a
        // direct Reply constructor as in the sibling handlers.
        Reply requestResultMessage =  createReply(id,inData);

        // The order of these calls is the reply layout: flags carry no names or tags and are read
        // by position, so reordering the lines changes what each flag means.
        requestResultMessage.putBoolean(CanRedefineClasses );
        requestResultMessage.putBoolean(CanAddMethod );
        requestResultMessage.putBoolean(CanUnrestrictedlyRedefineClass );
        requestResultMessage.putBoolean(CanPopFrames );
        requestResultMessage.putBoolean(CanUseInstanceFilters );
        requestResultMessage.putBoolean(CanGetSourceDebugExtension );
        requestResultMessage.putBoolean(CanRequestVMDeathEvent );
        requestResultMessage.putBoolean(CanSetDefaultStratum );
        // Reserved16 through Reserved32 fill the remaining positions, each written as false, so
        // the reply keeps its full count of flags.
        requestResultMessage.putBoolean(Reserved16 );
        requestResultMessage.putBoolean(Reserved17 );
        requestResultMessage.putBoolean(Reserved18 );
        requestResultMessage.putBoolean(Reserved19 );
        requestResultMessage.putBoolean(Reserved20 );
        requestResultMessage.putBoolean(Reserved21 );
        requestResultMessage.putBoolean(Reserved22 );
        requestResultMessage.putBoolean(Reserved23 );
        requestResultMessage.putBoolean(Reserved24 );
        requestResultMessage.putBoolean(Reserved25 );
        requestResultMessage.putBoolean(Reserved26 );
        requestResultMessage.putBoolean(Reserved27 );
        requestResultMessage.putBoolean(Reserved28 );
        requestResultMessage.putBoolean(Reserved29 );
        requestResultMessage.putBoolean(Reserved30 );
        requestResultMessage.putBoolean(Reserved31 );
        requestResultMessage.putBoolean(Reserved32 );

        // The reply is sent once, after every flag has been written.
        requestResultMessage.send();
    }

    /**
     * The flags are static final constants, so every request gets the same answer and changing a
     * capability means editing its value here.
     */
    private static final boolean CanRedefineClasses =false;
    private static final boolean CanAddMethod =false;
    private static final boolean CanUnrestrictedlyRedefineClass =false;
    private static final boolean CanPopFrames =true;
    private static final boolean CanUseInstanceFilters =false;
    private static final boolean CanGetSourceDebugExtension =false;
    private static final boolean CanRequestVMDeathEvent =false;
    private static final boolean CanSetDefaultStratum =false;
    private static final boolean Reserved16 =false ;
    private static final boolean Reserved17 =false ;
    private static final boolean Reserved18 =false;
    private static final boolean Reserved19 =false;
    private static final boolean Reserved20 =false;
    private static final boolean Reserved21 =false;
    private static final boolean Reserved22 =false;
    private static final boolean Reserved23 =false;
    private static final boolean Reserved24 =false;
    private static final boolean Reserved25 =false;
    private static final boolean Reserved26 =false;
    private static final boolean Reserved27 =false;
    private static final boolean Reserved28 =false;
    private static final boolean Reserved29 =false;
    private static final boolean Reserved30 =false;
    private static final boolean Reserved31 =false;
    private static final boolean Reserved32 =false;

}
