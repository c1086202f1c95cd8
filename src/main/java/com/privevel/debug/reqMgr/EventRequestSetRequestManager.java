/*
 * Handles a request to set an event request. It reads the event kind and suspend policy from the
 * request data and registers a request with EventDispatcher. It then parses each modifier into an
 * EventModifier tied to that request and finalizes the request. An InvalidEventRequestException
 * from parsing or finalizing becomes the reply's error code, and the reply body is the incoming
 * request ID. manageRequest and parseModifiers fill evReqID, eventKind, nbModifiers and modifiers,
 * and modifiersString reads them, so one instance holds the state of the latest request it
 * handled.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.reqMgr.event.ClassExcludeEventModifier;
import com.privevel.debug.reqMgr.event.ClassMatchEventModifier;
import com.privevel.debug.reqMgr.event.ClassOnlyEventModifier;
import com.privevel.debug.reqMgr.event.ConditionalEventModifier;
import com.privevel.debug.reqMgr.event.CountEventModifier;
import com.privevel.debug.reqMgr.event.EventDispatcher;
import com.privevel.debug.reqMgr.event.EventModifier;
import com.privevel.debug.reqMgr.event.ExceptionOnlyEventModifier;
import com.privevel.debug.reqMgr.event.FieldOnlyEventModifier;
import com.privevel.debug.reqMgr.event.InstanceOnlyEventModifier;
import com.privevel.debug.reqMgr.event.InvalidEventRequestException;
import com.privevel.debug.reqMgr.event.LocationOnlyEventModifier;
import com.privevel.debug.reqMgr.event.StepEventModifier;
import com.privevel.debug.reqMgr.event.ThreadOnlyEventModifier;
import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * This class manages the EventRequest.Set request
 */

public class EventRequestSetRequestManager extends RequestManager    
{
    /**
     * Byte 0 of the request data is the event kind, byte 1 the suspend policy, and bytes 2 to 5
     * the four-byte modifier count, so the first modifier entry begins at byte 6.
     */
    private static final int EVENT_KIND_OFFSET    = 0;
    private static final int SUSPEND_POLICY_OFFSET = 1;
    private static final int NB_MODIFIERS_OFFSET   = 2;

    private static final int FIRST_MODIFIER_OFFSET = 6;
    
    /**
     * Position of the kind byte inside one modifier entry; parseModifiers steps past it before
     * passing the offset to the modifier constructor.
     */
    private static final int MOD_KIND_OFFSET = 0;
    /**
     * ID returned by EventDispatcher.eventRequest; every modifier is constructed with it so the
     * modifier belongs to this request.
     */
    private int evReqID;
    private int dataLength;
    private int nbModifiers;
    private byte eventKind;
    private byte suspendPolicy;
    /**
     * Stays null when the latest request had no modifiers, which modifiersString reports as "No
     * modifiers".
     */
    private EventModifier[] modifiers = null;
    
    public EventRequestSetRequestManager(RequestMediator mediator) {
        super(mediator);
    }
    
    /**
     * The request is registered first because parseModifiers needs evReqID to build modifiers, and
     * finalizeEventRequest runs only if every modifier was accepted.
     */
    public void manageRequest(int reqID, int dataLength, byte[][] bufs)
    {
        byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
        
        eventKind = buf[EVENT_KIND_OFFSET];
        suspendPolicy = buf[SUSPEND_POLICY_OFFSET];
        
        evReqID = EventDispatcher.eventRequest(reqID, eventKind, suspendPolicy);
        
        this.dataLength=dataLength;
        
        // Stays 0 unless the try block throws InvalidEventRequestException, so a fully parsed and
        // finalized request is answered with no error.
        short errorCode=0;
        
        try
        {
        parseModifiers(buf);
        EventDispatcher.finalizeEventRequest(evReqID);
        }
        catch(InvalidEventRequestException ierex)
        {
            // For a rejected modifier this is 103, thrown from parseModifiers, and it replaces the
            // success code of 0.
            errorCode = ierex.errorCode;
        }
        
        Reply repl = new Reply(bufs, reqID);
        
        repl.putInt(reqID);
        repl.setError(errorCode);
        repl.send();
    } 

    /**
     * Starts with the stored count, then adds one tab-indented line per array entry from its
     * toString. For example, two modifiers give "2 modifier(s):" followed by two indented lines.
     */
    public String modifiersString() 
    {
        if (modifiers==null) 
        {
            return "No modifiers";
        }

        StringBuilder sb = new StringBuilder();
        
        sb.append(nbModifiers);
        sb.append(" modifier(s):");

        for (int i=0; i<modifiers.length; i++) 
        {
            sb.append("\n\t");
            sb.append(modifiers[i]);
        }

        return sb.toString();
    }
    
    /**
     * Reads the count, then walks the entries one after another. Each entry's kind byte is checked
     * against eventKind, and the matching modifier is built at the offset just after that byte.
     * readModifier returns the offset of the next entry. For example, the first kind byte is at 6,
     * its payload starts at 7, and readModifier decides where entry two begins. A kind that is
     * disallowed or unknown leaves tmpMod null, and this path ends in
     * InvalidEventRequestException.
     */
    public void parseModifiers(byte[] dataBuf)
    {
        EventModifier tmpMod;
        int currentOffset=-1;
        String error = null;
        
        nbModifiers = BitManipulation.getInt(dataBuf, NB_MODIFIERS_OFFSET, true);
        
        // With a count of zero no entry is read and modifiers is reset to null, so an array from
        // an earlier request does not survive.
        if(nbModifiers==0)
        {
            modifiers=null;
            return;
        }
        
        modifiers = new EventModifier[nbModifiers];
        
        currentOffset=FIRST_MODIFIER_OFFSET;
        
        // numModifier starts at -1 and is pre-incremented, so the body runs for indices 0 through
        // nbModifiers-1.
        for(int numModifier=-1; ++numModifier < nbModifiers; ) 
        {
            // Without this reset, a rejected entry would reuse the previous entry's modifier and
            // call readModifier on it again instead of failing.
            tmpMod = null;
            
            // The byte is sign-extended, so any value above 0x7f becomes negative and falls to the
            // unknown-kind branch.
            int modKind = dataBuf[currentOffset+MOD_KIND_OFFSET];
            // The constructors receive the offset of the modifier's payload, not of its kind byte.
            currentOffset++;
            
            switch (modKind)
            {
            case 0x01: // COUNT
                tmpMod = new CountEventModifier(evReqID, dataBuf, currentOffset);
                break;
                
            case 0x02: // CONDITIONAL
                tmpMod = new ConditionalEventModifier(evReqID, dataBuf, currentOffset);
                break;
          
            case 0x03: // THREAD_ONLY
                // For this event kind only an error message is recorded; tmpMod stays null and the
                // entry is refused below.
                if(eventKind == 9) // CLASS_UNLOAD
                    error="Thread Only Modifier isn't valid for CLASS_UNLOAD event";
                else
                    tmpMod = new ThreadOnlyEventModifier(evReqID, dataBuf, currentOffset);
                break;
                
            case 0x04: // CLASS_ONLY
                switch(eventKind)
                {
                case 6: // THREAD_START
                case 7: // THREAD_END
                case 9: // CLASS_UNLOAD
                    error="Class Only modifier isn't valid for THREAD_START, THREAD_END and CLASS_UNLOAD";
                    break;
                default:
                    tmpMod = new ClassOnlyEventModifier(evReqID, dataBuf, currentOffset);
                }
                break;
                
            case 0x05: // CLASS_MATCH
                switch(eventKind)
                {
                case 6: // THREAD_START
                case 7: // THREAD_END
                    error="Class Match modifier isn't valid for THREAD_START, and THREAD_END";
                    break;
                default:
                    tmpMod = new ClassMatchEventModifier(evReqID, dataBuf, currentOffset);                
                }
                break;
                
            case 0x06: // CLASS_EXCLUDE
                switch(eventKind)
                {
                case 6: // THREAD_START
                case 7: // THREAD_END
                    error="Class Exclude modifier isn't valid for THREAD_START, and THREAD_END";
                    break;
                default:
                    tmpMod = new ClassExcludeEventModifier(evReqID, dataBuf, currentOffset);
                }
                break;
                
            case 0x07: // LOCATION_ONLY
                // Only the listed event kinds build the modifier; every other kind records the
                // message and is refused.
                switch (eventKind)
                {
                    case 1: // SINGLE_STEP
                    case 2: // BREAKPOINT
                    case 4: // EXCEPTION
                    case 20: // FIELD_ACCESS
                    case 21: // FIELD_MODIFICATION
                        tmpMod = new LocationOnlyEventModifier(evReqID, dataBuf, currentOffset);
                        break;
                    default:
                        error="LocationOnly modifier is only valid for BREAKPOINTS,FIELD_ACCESS/MODIFICATION, EXCEPTION(_CATCH), and SINGLE_STEP";
                        break;
                }
                break;
                
            case 0x08: // EXCEPTION_ONLY
                switch(eventKind)
                {
                case 4: // EXCEPTION
                    tmpMod = new ExceptionOnlyEventModifier(evReqID, dataBuf, currentOffset);
                    break;
                default:
                    error="ExceptionOnly modifier is only valid for EXCEPTION(_CATCH)";
                }
                break;
                
            case 0x09: // FIELD_ONLY
                switch(eventKind)
                {
                case 20: // FIELD_ACCESS
                case 21: // FIELD_MODIFICATION
                    tmpMod = new FieldOnlyEventModifier(evReqID, dataBuf, currentOffset);
                    break;
                default:
                    error="FieldOnly modifier is only valid for FIELD_ACCESS/MODIFICATION";
                }
                break;
                
            case 0x0a: // STEP
                if(eventKind == 1) // SINGLE_STEP
                    tmpMod = new StepEventModifier(evReqID, dataBuf, currentOffset);
                else
                    error="Step modifier is only valid for SINGLE_STEP";
                break;
                
            case 0x0b: // INSTANCE_ONLY
                switch(eventKind)
                {
                case 6: // THREAD_START
                case 7: // THREAD_END
                case 8: // CLASS_PREPARE
                case 9: // CLASS_UNLOAD
                    error="InstanceOnly modifier isn't valid for THREAD_START/END, CLASS_PREPARE/UNLOAD";
                    break;
                default:
                    tmpMod = new InstanceOnlyEventModifier(evReqID, dataBuf, currentOffset);
                }
                break;
                
            // Any kind not listed above, including 0 and values above 0x0b, is refused.
            default:
                error="Unknown modifier kind";
                break;
            }
            
            // The slot is filled before readModifier runs, so a refused entry leaves null in the
            // array when the exception is thrown.
            modifiers[numModifier] = tmpMod;
            
            try
            {
                // On a null tmpMod this call throws NullPointerException, which the catch turns
                // into the refusal; the message in error is logged first.
                currentOffset=tmpMod.readModifier();
            }
            catch(NullPointerException nee)
            {
                // No modifier was made: the request is refused with ILLEGAL_ARGUMENT.
                DebugThread.debug(error);
                throw new InvalidEventRequestException((short) 103);
            }
         }
    }
    
    /**
     * Maps event kind codes to names, for example 7 to "THREAD_END/THREAD_DEATH". Any unlisted
     * code, such as 11, gives "unknown".
     */
    private String eventName(int eventKind)
    {        
        switch(eventKind)
        {
        case 1: return "SINGLE_STEP";
        case 2: return "BREAKPOINT";
        case 3: return "FRAME_POP";
        case 4: return "EXCEPTION";
        case 5: return "USER_DEFINED";
        case 6: return "THREAD_START";
        case 7: return "THREAD_END/THREAD_DEATH";
        case 8: return "CLASS_PREPARE";
        case 9: return "CLASS_UNLOAD";
        case 10: return "CLASS_LOAD";

        case 20: return "FIELD_ACCESS";
        case 21: return "FIELD_MODIFICATION";

        case 40: return "METHOD_ENTRY";
        case 41: return "METHOD_EXIT";
        
        case 90: return "VM_INIT/VM_START";
        case 99: return "VM_DEATH";
        case 100: return "VM_DISCONNECTED";
        }
        
        return "unknown";
    }
    
    /**
     * Adds nothing to the inherited text; modifiersString gives the modifier list.
     */
    public String toString()
    {
        return super.toString();
    }
}
