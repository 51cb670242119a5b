/*
 * Character writer that encodes text through an OutputStreamWriter over the given stream. All
 * writes, flushes and close are serialised on that writer. I/O failures are caught and handed to
 * setError, which records nothing, so callers never see an exception. Once close has run, out is
 * null and later writes or flushes are silently dropped.
 */
package fc.util.midp.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class PrintWriter extends Writer {

    private Writer out;
    
    private boolean autoFlush = false;
    
    public PrintWriter(final OutputStream out) {
        this(new OutputStreamWriter(out), false);
    }
    
    private PrintWriter(final Writer out, final boolean autoFlush) {
        // Passing out to super makes it the lock object used by every synchronized block here.
        super(out);
        this.out = out;
    }
    
    @Override
    public void close() {
        synchronized(lock) {
            if (out != null) {
                try {
                    out.close();
                }
                catch (final IOException e) {
                    setError();
                }
                out = null;
            }
        }
    }
    
    @Override
    public void flush() {
        synchronized(lock) {
            try {
                if (out != null) {
                    out.flush();
                } else {
                    setError();
                }
            }
            catch (final IOException e) {
                setError();
            }
        }
    }

    public final void print(final String msg) {
        // a null string is written as "null"
        write(msg != null ? msg : String.valueOf((Object) null));
    }

    public final void println(final String msg) {
        // Holding the lock across both prints keeps the message and its newline together when
        // threads share this writer.
        synchronized (lock) {
            print(msg);
            print("\n");
            if (autoFlush) {
                flush();
            }
        }
    }
    
    private void setError() {
        // errors are not recorded
        synchronized (lock) {
        }
    }

    @Override
    public void write(final char[] buf) {
        write(buf, 0, buf.length);
    }

    @Override
    public void write(final char[] buf, final int offset, final int count) {
        writeChars(buf, offset, count);
    }
    
    @Override
    public void write(final int oneChar) {
        writeChars(new char[] { (char) oneChar }, 0, 1);
    }
    
    private final void writeChars(final char[] chars, final int offset, final int count) {
        synchronized(lock) {
            try {
                if (out != null) {
                    out.write(chars, offset, count);
                } else {
                    setError();
                }
            }
            catch (final IOException e1) {
                setError();
            }
        }
    }
    
    @Override
    public void write(final String str) {
        write(str.toCharArray());
    }

    @Override
    public void write(final String str, final int offset, final int count) {
        // Only the chars from offset up to offset + count are written; substring throws for a
        // range outside the string.
        write(str.substring(offset, offset + count).toCharArray());
    }
}
