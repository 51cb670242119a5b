/*
 * Base for message connections that opens each stream lazily through the subclass's factory
 * methods and caches it, so repeated get calls return the same stream object. The address is built
 * once in the constructor from protocol, host and port; the no-argument constructor leaves it
 * null. Subclasses supply close and the two stream factories, and closeStreams closes only the
 * streams that were already created.
 */
package fc.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class GenericConnection implements MessageConnection {

    protected String address = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    protected GenericConnection() {
        this.address = null;
    }

    protected GenericConnection (String peer, int port) {
        this ("socket://", peer, port);
    }

    private GenericConnection (String proto, String peer, int port) {
        this.address = new StringBuffer().append (proto)
                                         .append (peer)
                                         .append (":")
                                         .append (port)
                                         .toString();
    }

    public abstract void close() throws IOException;

    public final InputStream getInputStream() throws IOException {

        if (this.inputStream == null)
            this.inputStream = createInputStream();

        return this.inputStream;
    }

    public final OutputStream getOutputStream() throws IOException {

        if (this.outputStream == null)
            this.outputStream = createOutputStream();

        return this.outputStream;
    }

    /** Closes the streams opened on this connection. */
    protected final void closeStreams() throws IOException {

        if (this.inputStream != null)
            this.inputStream.close();

        if (this.outputStream != null)
            this.outputStream.close();
    }

    protected abstract InputStream  createInputStream() throws IOException;
    protected abstract OutputStream createOutputStream() throws IOException;

    public String getAddress() {
        return this.address;
    }

}
