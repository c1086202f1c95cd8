/*
 * The agent's listening socket when the VM acts as the server: it listens on the bind port through
 * Connector and hands out each debugger connection that it accepts.
 */
package com.privevel.debug;

import ej.ecom.io.ServerSocketConnection;
import ej.ecom.io.SocketConnection;

import java.io.IOException;

import javax.microedition.io.Connector;

public class DebugServerConnectionImpl implements ServerSocketConnection {

    private final ServerSocketConnection server;

    public DebugServerConnectionImpl(int bindAddress, int bindPort) throws IOException {
        server = (ServerSocketConnection) Connector.open("socket://:" + bindPort);
    }

    public SocketConnection acceptAndOpen() throws IOException {
        return server.acceptAndOpen();
    }

    public void close() throws IOException {
        server.close();
    }
}
