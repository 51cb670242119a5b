/*
 * Receiving end of an in-memory pipe between two threads. A PipedOutputStream allocates the ring
 * buffer on connect and pushes bytes in one at a time through receive, while read takes them out.
 * Both sides share buffer, readPos and writePos under this object's monitor. They wait in
 * one-second slices and call notifyAll to wake the other side. Each side also checks whether the
 * thread last seen on the other end has died. receivedLast marks the end of data; reads then drain
 * what is left and return -1.
 */
package fc.util.midp.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class PipedInputStream extends InputStream {

    private boolean writerClosed = false;

    protected byte[] buffer;

    /**
     * A writePos of -1 means the buffer is empty; when it is not -1 and equals readPos, the buffer
     * is full.
     */
    private int writePos = -1;

    private int readPos = 0;

    boolean connected = false;

    /**
     * readerThread and writerThread are recorded by read and receive, so each side can tell when
     * the other thread is no longer alive.
     */
    private Thread readerThread;

    private Thread writerThread;

    public PipedInputStream() {
        super();
    }

    public PipedInputStream(final PipedOutputStream src) throws IOException {
        src.connect(this);
    }

    @Override
    public synchronized int available() {
        if (buffer == null || writePos == -1) {
            return 0;
        }
        else if (writePos > readPos) {
            return writePos - readPos;
        }
        // Data wraps past the end of the array: with a 1024-byte buffer, readPos 1000 and writePos
        // 24 give 1024 - 1000 + 24 = 48. A full buffer, where the two positions are equal, gives
        // 1024.
        return buffer.length - readPos + writePos;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (buffer != null) {
                buffer = null;
            }
        }
    }

    @Override
    public synchronized int read() throws IOException {
        if (!connected) {
            throw new IOException("Cannot read, not connected");
        }
        if (buffer == null) {
            throw new IOException("Cannot read, InputStream is closed");
        }
        if (!writerClosed && writerThread != null && !writerThread.isAlive() && writePos < 0) {
            throw new IOException("Cannot read, write end dead");
        }
        readerThread = Thread.currentThread();
        // The first three wait passes skip the liveness check, which gives a writer about three
        // seconds. From the fourth pass on, a dead writer thread turns the wait into a broken-pipe
        // IOException.
        int look = 3;
        try {
            while (writePos == -1) {
                // End of stream is reported only once the buffer is empty, so bytes written before
                // the writer closed are still delivered.
                if (writerClosed) {
                    return -1;
                }
                if (look-- <= 0) {
                    if (writerThread != null && !writerThread.isAlive()) {
                        throw new IOException("Cannot read, pipe broken");
                    }
                }
                // Wakes a writer blocked on a full buffer before this reader waits; the timeout
                // lets the loop recheck writerClosed and whether the writer is alive.
                notifyAll();
                wait(1000L);
            }
        }
        catch (final InterruptedException e) {
            throw new InterruptedIOException();
        }
        final byte result = buffer[readPos++];
        if (readPos == buffer.length) {
            readPos = 0;
        }
        // Catching up with writePos means the buffer is empty, so both positions are reset and
        // receive starts again at index 0. Masking the byte with 255 keeps results in 0..255,
        // which leaves -1 for end of stream.
        if (readPos == writePos) {
            writePos = -1;
            readPos = 0;
        }
        return result & 255;
    }

    @Override
    public synchronized int read(final byte[] dst, final int offset, final int byteCount) throws IOException {
        if (dst == null) {
            throw new NullPointerException();
        }
        if (!(offset >= 0 && offset <= dst.length && byteCount >= 0 && byteCount <= dst.length - offset)) {
            throw new IndexOutOfBoundsException();
        }
        if (byteCount == 0) {
            return 0;
        }
        if (!connected) {
            throw new IOException("Cannot read, not connected");
        }
        if (buffer == null) {
            throw new IOException("Cannot read, InputStream is closed");
        }
        if (!writerClosed && writerThread != null && !writerThread.isAlive() && writePos < 0) {
            throw new IOException("Cannot read, write end dead");
        }
        readerThread = Thread.currentThread();
        int look = 3;
        try {
            while (writePos == -1) {
                if (writerClosed) {
                    return -1;
                }
                if (look-- <= 0) {
                    if (writerThread != null && !writerThread.isAlive()) {
                        throw new IOException("Cannot read, pipe broken");
                    }
                }
                notifyAll();
                wait(1000L);
            }
        }
        catch (final InterruptedException e) {
            throw new InterruptedIOException();
        }
        // Copies in up to two runs. When the data wraps (readPos >= writePos, which includes a
        // full buffer), the first run goes from readPos to the end of the array and the second
        // from index 0 up to writePos. Example: 1024-byte buffer, readPos 1000, writePos 24,
        // byteCount 50: the first run copies 24 and wraps readPos to 0, the second copies min(24,
        // 26) = 24, and 48 is returned.
        int firstCopyCount = 0;
        if (readPos >= writePos) {
            if (byteCount > buffer.length - readPos) {
                firstCopyCount = buffer.length - readPos;
            }
            else {
                firstCopyCount = byteCount;
            }
            System.arraycopy(buffer, readPos, dst, offset, firstCopyCount);
            readPos += firstCopyCount;
            if (readPos == buffer.length) {
                readPos = 0;
            }
            if (readPos == writePos) {
                writePos = -1;
                readPos = 0;
            }
        }
        if (firstCopyCount == byteCount || writePos == -1) {
            return firstCopyCount;
        }
        int lastCopyCount = 0;
        if (writePos - readPos > byteCount - firstCopyCount) {
            lastCopyCount = byteCount - firstCopyCount;
        }
        else {
            lastCopyCount = writePos - readPos;
        }
        System.arraycopy(buffer, readPos, dst, offset + firstCopyCount, lastCopyCount);
        readPos += lastCopyCount;
        if (readPos == writePos) {
            writePos = -1;
            readPos = 0;
        }
        return firstCopyCount + lastCopyCount;
    }

    /**
     * Stores one byte for the writer thread. It blocks while the buffer is full until read frees
     * room, the reader dies, or close drops the buffer, in which case it returns without storing.
     */
    protected final synchronized void receive(final int oneByte) throws IOException {
        if (buffer == null || writerClosed) {
            throw new IOException("Cannot receive, buffer null or stream closed");
        }
        if (readerThread != null && !readerThread.isAlive()) {
            throw new IOException("Cannot read, no alive readers");
        }
        writerThread = Thread.currentThread();
        try {
            while (buffer != null && readPos == writePos) {
                notifyAll();
                wait(1000L);
                if (readerThread != null && !readerThread.isAlive()) {
                    throw new IOException("Cannot read, no readers alive");
                }
            }
        }
        catch (final InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (buffer == null) {
            return;
        }
        if (writePos == -1) {
            writePos = 0;
        }
        buffer[writePos++] = (byte) oneByte;
        if (writePos == buffer.length) {
            writePos = 0;
        }
    }

    final synchronized void receivedLast() {
        writerClosed = true;
        notifyAll();
    }
}
