/*
 * Sending end of the pipe. connect attaches one PipedInputStream and gives it a fresh 1024-byte
 * buffer. Each byte written is handed to that stream's receive, which may block while the buffer
 * is full. close signals end of data to the reader and detaches, after which writes throw.
 */
package fc.util.midp.io;

import java.io.IOException;
import java.io.OutputStream;

public class PipedOutputStream extends OutputStream {

    private PipedInputStream sink;

    @Override
    public void close() {
        if (sink == null) {
            return;
        }
        sink.receivedLast();
        sink = null;
    }

    public final void connect(final PipedInputStream dest) throws IOException {
        if (null == dest) {
            throw new NullPointerException();
        }
        if (this.sink != null) {
            throw new IOException("Cannot connect, dest is not null");
        }
        // Locking dest makes the connected check and the buffer setup atomic with respect to a
        // second connect or a running reader.
        synchronized (dest) {
            if (dest.connected) {
                throw new IOException("Cannot connect, already connected");
            }
            dest.buffer = new byte[1024];
            dest.connected = true;
            this.sink = dest;
        }
    }

    @Override
    public void flush() {
        if (sink == null) {
            return;
        }
        synchronized (sink) {
            sink.notifyAll();
        }
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int count) throws IOException {

        if (sink == null) {

            throw new IOException("Cannot write, pipe not connected");
        }
        // The inherited loop calls write(int) for each byte, so every byte passes through receive.
        super.write(buffer, offset, count);
    }

    @Override
    public void write(final int oneByte) throws IOException {
        if (sink == null) {
            throw new IOException("Cannot write, destination null");
        }
        sink.receive(oneByte);
    }
}
