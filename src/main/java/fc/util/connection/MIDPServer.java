/*
 * Listening socket for MIDP that hands each accepted client over as a message connection. Use the
 * static open method to get a listening instance: the public no-argument constructor leaves the
 * server socket null, while accept and close both use that socket.
 */
package fc.util.connection;

import fc.util.log.Log;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;

public class MIDPServer implements ServerConnection {

    private int                     port = 0;
    private ServerSocketConnection  serverSocket;

    public MIDPServer() {
        this.port         = 0;
        this.serverSocket = null;
    }

    private MIDPServer (int port) throws IOException {

        this.port = port;
        this.serverSocket = (ServerSocketConnection) Connector.open (
                                                        new StringBuffer()
                                                        .append ("socket://:")
                                                        .append (this.port)
                                                        .toString()
                                                    );

    }


    /**
     * Blocks until a client connects; an I/O failure is logged as a warning and yields null, so
     * callers must check the result.
     */
    public final MessageConnection accept() {

        try {
            return new MIDPConnection (serverSocket.acceptAndOpen());
        }
        catch (IOException e) {
            Log.log (new StringBuffer()
                       .append ("Unable to accept a connection to ")
                       .append (this.port)
                       .toString(),
                   Log.WARNING);
        }

        return null;
    }

    public final void close() {
        try {
            // Errors while closing are ignored.
            serverSocket.close();
        }
        catch (IOException e) {
            
        }
    }


    public static ServerConnection open (int port) throws IOException {
        return new MIDPServer (port);
    }

}
