/*
 * Stand-in for the embedded VM's ej.ecom.io.SocketConnection, which no registry serves: a connected
 * TCP socket (javax.microedition.io.Connector makes them on the JDK).
 */
package ej.ecom.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SocketConnection {

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
