/*
 * Base class for method invocation requests. Subclasses say where the object, thread, class and
 * method IDs, the argument count and the argument list sit in the request data. manageRequest
 * decodes the arguments, repacks them into one byte array, and starts an "invoker" thread at the
 * target thread's priority to run run(). run calls EventAndRequestState.invokeMethod, then builds
 * and sends the reply inside a block synchronized on lock and calls notifyAll. The fields pass the
 * decoded request from manageRequest to the invoker thread.
 */
package com.privevel.debug.reqMgr;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.support.Reply;

import jdwp.Value;

/**
 * Abstract class for method invocation
 */

public abstract class InvokeMethodRequestManager extends RequestManager implements Runnable
{
	public int   objectID;
	public int   threadID;
	public int   classID;
	public int   methodID;
	public byte[]  args;
	protected Reply reply;
	public int   reqID;

	public byte[][] bufs;

	/**
	 * Time in milliseconds that manageRequest waits for run to notify.
	 */
	public static final int INVOKE_METHOD_TIMEOUT = 3000;

	public InvokeMethodRequestManager(RequestMediator mediator) {
		super(mediator);
	}
	
	public abstract int getObjectID(byte[] buf);
	public abstract int getThreadID(byte[] buf);
	public abstract int getClassID(byte[] buf);
	public abstract int getMethodID(byte[] buf);
	public abstract int getNbArguments(byte[] buf);
	public abstract int getArgumentsOffset();
	
	/**
	 * Final, so every subclass goes through the same order: decode, pack, start the invoker, then
	 * wait.
	 */
	public final void manageRequest(int reqID, int length, byte[][] bufs)
	{
		byte[] buf = bufs[EventAndRequestState.DATA_BUFFER_IDX];
		int off;

		this.reqID = reqID;

		int nbArguments;

		objectID = getObjectID(buf);

		threadID = getThreadID(buf);

		classID = getClassID(buf);

		methodID = getMethodID(buf);

		// Created before the invoker starts because run writes its result into this reply.
		reply = new Reply(bufs,reqID);

		nbArguments = getNbArguments(buf);

		Value[] arguments = new Value[nbArguments];

		off = getArgumentsOffset();

		int argsSize = 0;

		// Each Value.get returns the offset after its value, and the sizes are summed so args can
		// be sized exactly.
		for (int i=0; i<nbArguments; i++)
		{
			off = Value.get(arguments[i]=new Value(),buf,off);
			argsSize += arguments[i].size();
		}

		byte[] args = new byte[argsSize];

		off = 0;
		// Values are written back to back in request order, each starting at the sum of the sizes
		// before it.
		for (int i=0; i<nbArguments; i++)
		{
			arguments[i].put(args,off, true);
			off += arguments[i].size();
		}

		this.args = args;

		// Questa é solo il contenitore del run
		Thread invoker = new Thread(this,"invoker");

		DebugThread.setDebugThread(invoker,DebugThread.DEBUG_THREAD_FLAGS);

		int priority = EventAndRequestState.getThreadPriority(threadID);
		
		// A priority of -1 means the thread is unknown, so the error is replied at once and no
		// invoker is started.
		if(priority == -1)
		{
			reply.setError(ERROR_INVALID_THREAD);
			reply.send();
			return;
		}
		
		invoker.setPriority(priority);
		invoker.start();

		try
		{
			// Returns after at most INVOKE_METHOD_TIMEOUT ms even if run has not notified yet; an
			// interrupt is ignored.
			lock.wait(INVOKE_METHOD_TIMEOUT);
		}
		catch (InterruptedException iex){}
	}

	/**
	 * Runs on the invoker thread. The low byte of the result is the return tag, ret[0] the value
	 * and ret[1] an exception object ID.
	 */
	public void run()
	{
		long[] ret = new long[2];
		long value;
		byte retTag;
		int exception;
        short errCode = 0;

		value = EventAndRequestState.invokeMethod(objectID, threadID, classID, methodID, args, ret);

        // A negative tag is an error code, mapped here to a reply error; ret[0] is cleared so no
        // value is taken from it.
        if((retTag = (byte)value) < 0)
        {
            ret[0] = 0;
            
            switch(retTag)
            {
                case -8:
                    errCode = 103;
                    break;
                case -7:
                    errCode = 110;
                    break;
                case -6:
                    errCode = 65;
                    break;
                case -5:
                    errCode = 13;
                    break;
                case -4:
                    errCode = ERROR_INVALID_THREAD;
                    break;
                case -3:
                    errCode = 23;
                    break;
                case -2:
                    errCode = 21;
                    break;
                case -1:
                    errCode = ERROR_INVALID_OBJECT;
                    break;
            }
        }
        
		value = ret[0];
		exception = (int)ret[1];
		
		synchronized(lock)
		{
            Value val;
			// On a normal return the reply holds the tag, the value, then tag byte 76 with ID 0.
			// After an exception it holds tag 0, a zero value, then 76 with the exception ID. When
			// the tag is negative and there is no exception, only the error is set.
			if(retTag >= 0)
			{
                reply.putByte(retTag);
                val = new Value(retTag, value);
				val.put(reply,false);
				
				reply.putByte((byte) 76);
				reply.putInt(0);
			}
			else if(exception != 0)
			{
                reply.putByte((byte) 0);
				new Value((byte) 0, 0L).put(reply,false);
				
				reply.putByte((byte) 76);
				reply.putInt(exception);
			}
            
            reply.setError(errCode);
            
			reply.send();
			
			// Wakes manageRequest, which is waiting on the same lock.
			lock.notifyAll();
		}
	}
}
