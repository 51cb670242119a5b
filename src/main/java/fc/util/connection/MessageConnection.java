/*
 * Extends the stream contract with whole-message exchange: strings and byte arrays are sent and
 * received as single units.
 */
package fc.util.connection;

import java.io.IOException;

/**
 * Generic interface for connections that exchange whole messages.
 */
public interface MessageConnection extends Connection {

    public void close() throws IOException;
    public String getAddress();

    public void sendString (String s) throws IOException;
    public void sendBytes  (byte[] byteArray) throws IOException;
    /**
     * Returns one complete message; the implementations here return null when nothing was read.
     */
    public byte[] receiveBytes() throws IOException;

}
