/*
 * Stand-in for the embedded VM's ej.ecom.io.ServerSocketConnection, which no registry serves: a
 * listening TCP socket (javax.microedition.io.Connector makes them on the JDK).
 */
package ej.ecom.io;

import java.io.IOException;

public interface ServerSocketConnection {

    /** Waits for a client and returns the connection to it. */
    SocketConnection acceptAndOpen() throws IOException;

    void close() throws IOException;
}
