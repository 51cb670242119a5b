/*
 * Common contract for connections: raw input and output streams, closing, and a textual address
 * for the other end.
 */
package fc.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic interface for connections.
 */
public interface Connection {

    public InputStream getInputStream() throws IOException;
    public OutputStream getOutputStream() throws IOException;
    public void close() throws IOException;
    public String getAddress();

}
