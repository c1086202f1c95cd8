/*
 * Stand-in for the embedded VM's javax.microedition.io.Connector (the one served on Maven Central
 * returns connections that are not ej.ecom.io ones): opens TCP sockets on the JDK.
 * "socket://host:port" connects to a server, "socket://:port" listens on that port.
 */
package javax.microedition.io;

import ej.ecom.io.ServerSocketConnection;
import ej.ecom.io.SocketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public final class Connector {

    private static final String SOCKET = "socket://";

    private Connector() {
    }

    public static Object open(String url) throws IOException {
        if (!url.startsWith(SOCKET) || url.indexOf(':', SOCKET.length()) < 0) {
            throw new IllegalArgumentException("Unsupported connection: " + url);
        }
        int colon = url.lastIndexOf(':');
        String host = url.substring(SOCKET.length(), colon);
        int port = Integer.parseInt(url.substring(colon + 1));
        if (host.isEmpty()) {
            ServerSocket server = new ServerSocket(port);
            return new ServerSocketConnection() {
                public SocketConnection acceptAndOpen() throws IOException {
                    return wrap(server.accept());
                }

                public void close() throws IOException {
                    server.close();
                }
            };
        }
        return wrap(new Socket(host, port));
    }

    private static SocketConnection wrap(Socket socket) {
        return new SocketConnection() {
            public InputStream openInputStream() throws IOException {
                return socket.getInputStream();
            }

            public OutputStream openOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            public void close() throws IOException {
                socket.close();
            }
        };
    }
}
