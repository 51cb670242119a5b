package fc.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class MIDPConnection extends GenericConnection {

    private StreamConnection streamConnection = null;

    private MIDPConnection (String peer, int port) throws IOException {
        super (peer, port);
        this.streamConnection = (StreamConnection) Connector.open (this.address);
    }

    protected MIDPConnection (StreamConnection streamConnection) {
        this.streamConnection = streamConnection;
    }

    public static GenericConnection open (String peer, int port) throws IOException {
        return new MIDPConnection (peer, port);
    }

    public final void close() throws IOException {
        closeStreams();
        this.streamConnection.close();
    }

    protected final InputStream createInputStream() throws IOException {
        return this.streamConnection.openInputStream();
    }

    public final OutputStream createOutputStream() throws IOException {
        return this.streamConnection.openOutputStream();
    }

    public final String getAddress() {
        return this.address;
    }

    /** Converts the string into byte array using getBytes(), then calls sendBytes() */
    public final void sendString (String s) throws IOException {
        sendBytes (s.getBytes());
    }

    /** Sends the array of bytes to the peer, preceded by its length. */
    public final void sendBytes (final byte[] byteArray) throws IOException {
        TransmitLib.writeBytes (byteArray, getOutputStream());
    }

    /** Receives a length-prefixed array of bytes. @return the bytes, or null if nothing was read */
    public final byte[] receiveBytes() throws IOException {
        return TransmitLib.readBytes (getInputStream());
    }

}
