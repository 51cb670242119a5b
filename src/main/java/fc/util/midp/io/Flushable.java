/*
 * Interface for anything whose buffered output can be pushed out with flush.
 */
package fc.util.midp.io;

import java.io.IOException;

public interface Flushable {
    
    public void flush() throws IOException;
}
