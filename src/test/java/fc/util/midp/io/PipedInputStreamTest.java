/*
 * Checks how PipedInputStream signals end of stream. A writer thread writes 7 and 8, closes and
 * ends; single-byte reads then give 7, 8 and -1, and array reads give a count of 2 and then -1.
 */
package fc.util.midp.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class PipedInputStreamTest
{
    /** A pipe whose writer thread wrote 7, 8 and closed, and has ended. */
    private static PipedInputStream closedPipe() throws Exception
    {
        final PipedOutputStream out = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(out);
        Thread writer = new Thread()
        {
            public void run()
            {
                try
                {
                    out.write(new byte[] { 7, 8 });
                } catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
                out.close();
            }
        };
        writer.start();
        // Joining first means the writer has closed and finished before any read, so the reads
        // must see end of stream rather than block or fail on a dead writer.
        writer.join();
        return in;
    }

    @Test
    public void endsWithMinusOneOnceTheClosedWriterIsDrained() throws Exception
    {
        PipedInputStream in = closedPipe();
        assertEquals(7, in.read());
        assertEquals(8, in.read());
        assertEquals(-1, in.read());

        in = closedPipe();
        byte[] into = new byte[4];
        // Asking for 4 bytes when only 2 remain returns those 2 instead of waiting for more.
        assertEquals(2, in.read(into, 0, 4));
        assertEquals(-1, in.read(into, 0, 4));
    }
}
