package fc.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads text by lines from a Reader.
 */
public class BufferedReader
{
    private final Reader in;

    private final char[] buffer = new char[1024];
    private int position = 0;
    private int count = 0;

    // Set after a '\r', so that a following '\n' ends no second line
    private boolean skipNewline = false;

    public BufferedReader(Reader in)
    {
        this.in = in;
    }

    /**
     * @return the next line without its terminator ("\n", "\r" or "\r\n"),
     *         or null at the end of the stream.
     */
    public String readLine() throws IOException
    {
        StringBuffer line = null;
        while (true)
        {
            if (position >= count)
            {
                count = in.read(buffer, 0, buffer.length);
                position = 0;
                if (count <= 0)
                {
                    count = 0;
                    return line != null ? line.toString() : null;
                }
            }
            char c = buffer[position++];
            if (skipNewline)
            {
                skipNewline = false;
                if (c == '\n')
                    continue;
            }
            if (line == null)
                line = new StringBuffer();
            if (c == '\n' || c == '\r')
            {
                skipNewline = c == '\r';
                return line.toString();
            }
            line.append(c);
        }
    }

    public void close() throws IOException
    {
        in.close();
    }
}
