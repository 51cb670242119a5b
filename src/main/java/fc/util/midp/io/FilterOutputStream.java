/*
 * Base class for output filters. It keeps its target in the protected out field and passes flush
 * and close on to it. Array writes are split into single write(int) calls, so a subclass that
 * overrides only write(int) still sees every byte.
 */
package fc.util.midp.io;

import java.io.IOException;
import java.io.OutputStream;

public class FilterOutputStream extends OutputStream {

    protected OutputStream out;
    
    protected FilterOutputStream(final OutputStream out) {
        super();
        this.out = out;
    }
    
    @Override
    public void write(final int b) throws IOException {
        out.write(b);
    }
    
    @Override
    public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }
    
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }
    
    @Override
    public void flush() {
        try {
            out.flush();
        }
        catch (final Throwable throwable) {
            rethrow(throwable);
        }
    }
    
    @Override
    public void close() {
        try {
            out.close();
        }
        catch (final Throwable throwable) {
            rethrow(throwable);
        }
    }
    
    /**
     * Throws the given throwable unchanged, checked ones included, even though flush and close
     * declare no IOException; the cast to T is erased at runtime, so no compiler check applies.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
