/*
 * Sets up the debugger connection for the debug thread. Each execute closes any previous sockets
 * and then, depending on vmIsServer, either listens on the bind address and port until a debugger
 * connects, or connects out to that address as a client. The socket streams are installed on the
 * DebugThread, and the JDWP handshake string is read and echoed back. On success, the native
 * handshakeDone is called and the thread moves to a new EventAndRequestState that can later return
 * here.
 */
package com.privevel.debug;

import com.privevel.debug.support.Tools;

import ej.ecom.io.ServerSocketConnection;
import ej.ecom.io.SocketConnection;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * The InitConnectionState class represents the corresponding state in the whole state machine of the debug thread. In
 * this state, the debug thread try to initialize the connection with a remote debugger (using streams [input and output]
 * and the handshake).
 * 
 * @see com.privevel.debug.DebugThread
 * @see com.privevel.debug.EventAndRequestState
 */
public class InitConnectionState extends DebugState {

    /**
     * The same bytes are both expected from the debugger and sent back, so the handshake reads
     * exactly this many bytes.
     */
    private static final byte[] HANDSHAKE_BYTES = "JDWP-Handshake".getBytes();

    /** Socket connection used to connect with the remote debugger */
    private ServerSocketConnection ssocket;
    private SocketConnection socket;

    /** Number of try to connect to the debugger before throwing an error */
    private int nbTry = 100;

    public InitConnectionState(DebugThread dt) {
        super(dt);
    }

    /**
     * Main method of the state. In this one, the debug thread try to create a connection between the debugger and the
     * VM, either as a server waiting for the debugger or as a client connecting to it, then performs the handshake.
     * 
     * @see com.privevel.debug.DebugThread#run
     */
    public void execute() {
        // nbTry starts at 100 and drops by one on each call, so the 101st attempt on this instance
        // calls error, which throws and ends the debug thread.
        if (--nbTry < 0) {
            // Too much attempt have been done : unable to connect to the debugger
            DebugThread.error("Impossible to connect to the debugger", null);
            nbTry = 100;
        }
        try {
            // Sockets left from an earlier attempt or an earlier session are closed before new
            // ones are made.
            closeSockets();
            // The connection init sequence begins here

            DebugThread.debug("Starting connection initialization");
            String addr = toStringIPv4();

            // Is the VM acting as a server?
            if (DebugThread.vmIsServer()) {
                // Create connection
                ssocket = new DebugServerConnectionImpl(dt.bindAddress, dt.bindPort);
                DebugThread.debug("Debug thread runs as server (listening at " + addr + ':' + dt.bindPort + ')');
                // Waits for connection
                socket = (SocketConnection) ssocket.acceptAndOpen();
            } else { // The VM acts as a client
                // Create connection
                DebugThread.debug("Listening for a debugger at " + addr + ':' + dt.bindPort);
                socket = (SocketConnection) Connector.open("socket://" + addr + ':' + dt.bindPort);
            }

            // settings streams
            dt.setStreams(socket.openOutputStream(), socket.openInputStream());

            // Connection handshake
            if (doHandShake()) {
                DebugThread.debug("Connection initialization OK");
                DebugThread.handshakeDone();
                nextState();
            } else {
                closeSockets();
            }
        } catch (IOException e) {
            // The connection with the client has failed (problem raised by the streams)
            DebugThread.error("Error during " + (DebugThread.vmIsServer() ? "server" : "client")
                    + " connection initialization", e);
            // The debug session ends
            DebugThread.INSTANCE.isDebugging = false;
            closeSockets();
        }
    }

    private String toStringIPv4() {
        int ipAddr = dt.bindAddress;
        StringBuffer sb = new StringBuffer();
        sb.append((ipAddr >>> 24) & 0xFF).append('.');
        sb.append((ipAddr >>> 16) & 0xFF).append('.');
        sb.append((ipAddr >>> 8) & 0xFF).append('.');
        sb.append(ipAddr & 0xFF);
        return sb.toString();
    }

    private void closeSockets() {
        Tools.closeSilently(socket);
        Tools.closeSilently(ssocket);
    }

    public void nextState() {
        // A fresh EventAndRequestState is made for each connection, with this state passed in as
        // the one to return to.
        dt.state = new EventAndRequestState(dt, this);
    }

    /**
     * Do the JDWP handshake. <br>
     * Blocks until the handshake string has been read, or an error occured.
     */
    private boolean doHandShake() {
        try {
            int len = HANDSHAKE_BYTES.length;
            byte[] recB = new byte[len];
            // Blocks until exactly the handshake length has been read, or throws
            // DebugThreadException if the stream ends first.
            dt.readAll(recB, len);
            // If we received the handshake string as expected : send it back to the debugger
            if (Tools.arrayCompare(recB, 0, HANDSHAKE_BYTES, 0, len)) {
                DebugThread.debug("HandShake successful");
                dt.outputStream.write(HANDSHAKE_BYTES);
                return true;
            }
            // Something was wrong, maybe not a debugger
            DebugThread.error("Error during handshake : bad request from client", null);
        } catch (IOException e) {
            DebugThread.error("Error during handshake : IOException occurred", e);
        }
        return false;
    }

}
