/*
 * Runs the single debug thread that drives the JDWP link with a remote debugger as a state
 * machine; the thread is created and started as soon as this class is initialized. run sleeps one
 * millisecond per step and calls execute on the current DebugState, which replaces state itself.
 * The first state is InitConnectionState, which opens the socket streams stored here and later
 * moves to EventAndRequestState. The constructor reads the bind address, the port and an optional
 * session file from native calls and prepares a SessionRecorder. The loop ends when isDebugging
 * turns false or a termination exception escapes; the streams are then closed, recording stops and
 * the VM exits.
 */
package com.privevel.debug;

import com.privevel.debug.support.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the Debug Thread. <br>
 * The debug thread runs a state machine and is switched in turn with other ready threads.
 */
public class DebugThread extends Thread {
    // ---- STATIC MEMBERS & ROUTINES --------------------------------------------------------------------------------

    /** Verbose flag initialized with the value of the System's property "DEBUG.DEBUG" */
    public static int VERBOSE;

    /** Sleeping time of the debug thread (in milliseconds) */
    public static final int PERIOD = 1;

    /** Unique instance of the debug thread */
    public static final DebugThread INSTANCE;

    /** Flags given to the debug threads */
    public static final int DEBUG_THREAD_FLAGS = 1;
    /**
     * These are the flag values handed to setDebugThread; the static initializer passes
     * MAIN_DEBUG_THREAD_FLAGS for INSTANCE.
     */
    public static final int MAIN_DEBUG_THREAD_FLAGS = 3;

    public static native void setDebugThread(Thread t, int flags);

    /**
     * Prints only when VERBOSE is above zero, and prefixes the message with the calling thread's
     * name.
     */
    public static final void debug(String message) {
        if (VERBOSE > 0) {
            System.out.println("[DEBUG " + Thread.currentThread().getName() + "] " + message);
        }
    }

    /**
     * Never returns normally: it always ends by throwing DebugThreadException, which run turns
     * into exit code -1980. The stack trace of e is printed whatever the value of VERBOSE.
     */
    public static final void error(String message, Exception e) {
        if (VERBOSE > 0) {
            System.err.println("[ERROR] " + message);
        }
        if (e != null) {
            e.printStackTrace();
        }
        throw new DebugThreadException(message);
    }

    public static native int getBindPort();

    public static native int getBindAddress();

    public static native boolean vmIsServer();

    public static native String getSessionFile();

    public static native String getMainClass();

    public static native String[] getCommandLine();

    public static native String getVmClassName();

    public static native int createServerSocket(int bindAddress, int bindPort);

    public static native void handshakeDone();

    // ---- NON-STATIC MEMBERS ---------------------------------------------------------------------------------------

    /** Debug thread's current state */
    public DebugState state;

    /** Address to which the debug server is to bind */
    public int bindAddress;

    /** Port to which the debug server is to bind */
    public int bindPort;

    /** Input stream from the debug server socket */
    public InputStream inputStream;

    /** Output stream from the debug server socket */
    public OutputStream outputStream;

    /** Whether the debug loop keeps running */
    public boolean isDebugging = true;

    /** Recording device for debug sessions. */
    public SessionRecorder recorder;

    /**
     * Constructor of the unique debug thread
     */
    private DebugThread() {
        super("debugThread");

        // The debug thread is a system thread with the highest priority.
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);

        // Initial state
        state = new InitConnectionState(this);

        // Prepare for the connection initialization:
        // the port and the address used for communication between the
        // debugger and the debuggee are given by the VM.
        bindPort = getBindPort();
        bindAddress = getBindAddress();

        // Prepare the recorder session (if applicable)
        String sessionFile = getSessionFile();
        // A null session file means no recording, so recorder stays null and DebugState.record
        // skips it.
        if (sessionFile != null) {
            recorder = new SessionRecorder(sessionFile);
            // A failure to open the file is only printed. The recorder then has no stream, so the
            // two record calls below and all later packet recording do nothing.
            try {
                recorder.start();
            } catch (IOException e) {
                e.printStackTrace();
                // The error is logged (there's a log buffer in SessionRecorder)
            }
            // The name of the class on which the VM has been launched is saved
            String vmClassName = getVmClassName();
            if (vmClassName != null) {
                recorder.recordVmClassName(vmClassName);
            }

            // The command line of the VM is saved
            String[] commandLine = getCommandLine();
            // The class name is written before the command line, and this order fixes the first
            // entries of the session file.
            recorder.recordCommandLine(commandLine);

            debug("This session is being recorded");
        }

        debug("Debug Thread created");
    }

    /**
     * Assign specific streams to the debug thread (useful if a protocol different from standard JDWP is used).
     *
     * @param out
     *            OutputStream.
     * @param in
     *            InputStream.
     * @throws IOException
     */
    public void setStreams(OutputStream out, InputStream in) throws IOException {
        // Any previous streams are closed first, so a new connection attempt does not leave the
        // old ones open.
        Tools.closeSilently(outputStream);
        Tools.closeSilently(inputStream);
        outputStream = out;
        inputStream = in;
    }

    /**
     * Implementation of the thread's runnable state machine. This consists of a loop with states to manage different
     * operations of the thread.<br>
     * The switch to another state is done by assigning a new state to the attribute "state" in the current state.
     */
    public void run() {
        debug("Debug Thread started");
        // Stays 0 for a NormalTerminationException and becomes -1980 for a DebugThreadException;
        // the value is passed to System.exit as the VM's exit status.
        int exitCode = 0;
        try {
            /*
             * REMOTE DEBUGGING MAIN LOOP : behavior is defined by the current state of the debug manager.
             */
            while (isDebugging) {
                // The sleep yields to the application's threads between steps, and an interrupt
                // only shortens the pause. Each pass then runs whatever state is current at that
                // moment, so an assignment to dt.state made in nextState takes effect on the next
                // pass.
                try {
                    // The debug thread sleeps for a certain time after a while-loop step has been made. This way, it
                    // gives the control back to other threads in the application.
                    Thread.sleep(DebugThread.PERIOD);
                } catch (InterruptedException itre) { /* do nothing */
                }
                // Execute current state
                state.execute();
                // The state can be modified only by itself at the end of its
                // execution
            }
        } catch (NormalTerminationException e) {
            // The session is over properly.
            debug("NormalTerminationException");
        } catch (DebugThreadException e) {
            debug("DebugThreadException");
            exitCode = -1980;
        }
        debug("Debug Thread finished");
        debug("Closing pending socket streams");
        // If some streams are opened, closes them
        Tools.closeSilently(outputStream);
        Tools.closeSilently(inputStream);

        // Stop the session if a recorder is used
        if (recorder != null) {
            recorder.stop();
        }

        // End of the VM =~ end of the debug thread.
        debug("Exiting");
        // Exiting the VM here means that the end of the debug session also ends the application.
        System.exit(exitCode);
    }

    /**
     * Read size bytes from the stream, and place them in b starting at offset 0.
     *
     * @param b
     *            byte[] buffer that will receive bytes.
     * @param size
     *            number of bytes to read from the stream (must be <= to b.length).
     */
    public final void readAll(byte[] b, int size) {
        // Loops because a single read may return fewer bytes than asked for; for example, size 11
        // read as 4 bytes and then 7 ends with offset 11. A read returning 0 or -1 is treated as a
        // lost stream and is not retried.
        try {
            int offset = 0;
            int nbRead = 0;
            while (offset < size) {
                nbRead = inputStream.read(b, offset, size - offset);
                if (nbRead == -1 || nbRead == 0) {
                    throw new DebugThreadException("Insufficient data in stream");
                }
                offset += nbRead;
            }
        } catch (IOException e) {
            // I/O and array index failures are turned into DebugThreadException, so callers only
            // have to handle that one type, which ends the run loop.
            throw new DebugThreadException(e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DebugThreadException(e.getMessage());
        }
    }

    // ---- CLASS INITIALIZATION -------------------------------------------------------------------------------------

    static {
        // Set the verbosity, then create and start the unique debug thread.
        String verboseOpt = System.getProperty("DEBUG.DEBUG");
        // Any value other than "1" or "2", including a missing property, leaves verbosity off.
        if ("1".equals(verboseOpt)) {
            VERBOSE = 1;
        } else if ("2".equals(verboseOpt)) {
            VERBOSE = 2;
        } else {
            VERBOSE = 0;
        }
        // Loading this class is enough to create, register and start the debug thread. VERBOSE is
        // set before this line because the constructor already logs.
        INSTANCE = new DebugThread();
        setDebugThread(INSTANCE, MAIN_DEBUG_THREAD_FLAGS);
        INSTANCE.start();
    }
}
