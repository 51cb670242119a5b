/*
 * Writes bytes to a File through the stream returned by File.openOutputStreamRetrying. Each
 * name-based constructor wraps the name in a File and passes it on to the File-and-append
 * constructor. Every write, flush and close goes straight to that one stream, which is opened once
 * at construction.
 */
package fc.util.midp.io;

import java.io.IOException;
import java.io.OutputStream;

public class FileOutputStream extends OutputStream {

    private File file;

    private OutputStream out = null;
    
    public FileOutputStream(final String name) {
        this(name != null ? new File(name) : null, false);
    }
    
    public FileOutputStream(final String name, final boolean toAppend) {
        this(name != null ? new File(name) : null, toAppend);
    }

    public FileOutputStream(final File file) {
        this(file, false);
    }
    
    public FileOutputStream(final File file, final boolean toAppend) {
        this.file = file;
        // The stream is opened here, so a newly constructed object can be written to at once;
        // toAppend is passed through unchanged.
        out = this.file.openOutputStreamRetrying(toAppend);
    }
    
    public void write(final int b) throws IOException {
        out.write(b);
    }
    
    public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }
    
    public void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
    }
    
    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }
    
    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
