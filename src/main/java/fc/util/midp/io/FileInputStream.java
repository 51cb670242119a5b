/*
 * Reads a File's bytes by handing every call to the stream the file opens, after refusing a null
 * or missing file.
 */
package fc.util.midp.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte stream reading a File.
 */
public class FileInputStream extends InputStream
{
    private final InputStream in;

    /**
     * @throws FileNotFoundException
     *             if the file does not exist.
     */
    public FileInputStream(final File file) throws FileNotFoundException
    {
        // A null or missing file fails here with FileNotFoundException before any stream is
        // opened.
        if (file == null || !file.exists())
            throw new FileNotFoundException("File does not exist: " + file);
        in = file.openInputStream();
    }

    public int read() throws IOException
    {
        return in.read();
    }

    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        return in.read(b, off, len);
    }

    public int available() throws IOException
    {
        return in.available();
    }

    /**
     * Closing passes to the file's stream, releasing it.
     */
    public void close() throws IOException
    {
        in.close();
    }
}
