package fc.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and tells its mime type from its first bytes. Subclasses
 * say how many bytes to read and what type a header shows.
 */
public abstract class MagicInputStream
{
    private final InputStream in;

    private String mimeType = null;

    protected MagicInputStream(InputStream in) throws IOException
    {
        if (in == null)
            throw new IOException("No stream to read");
        this.in = in;
    }

    /** Number of bytes to read and examine as header. */
    protected abstract int getHeaderLength();

    /** The mime type shown by the first numBytes bytes of header. */
    protected abstract String detectMimeType(byte[] header, int numBytes);

    /**
     * Reads the header (once) and returns the mime type it shows.
     */
    public String getMimeType() throws IOException
    {
        if (mimeType == null)
        {
            byte[] header = new byte[getHeaderLength()];
            int n = 0;
            int read;
            while (n < header.length
                    && (read = in.read(header, n, header.length - n)) > 0)
                n += read;
            mimeType = detectMimeType(header, n);
        }
        return mimeType;
    }

    public void close() throws IOException
    {
        in.close();
    }
}
