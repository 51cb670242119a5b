package fc.util.dessy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts longs to bytes and back, in two forms.
 * <p>
 * encode/decode: a variable length number. Each byte holds six bits of the
 * value, lowest first, its top bit is always set and bit 6 says that another
 * byte follows. No encoded byte is below 0x80, so a '\n' written after the
 * number (replies do so) can never be taken for part of it.
 * <p>
 * toBytes/toLong/fromLong: a fixed form, eight bytes with the highest first;
 * toLong also reads shorter arrays (UID bytes) the same way.
 */
public class VarLongUtil
{
    private VarLongUtil()
    {
    }

    public static byte[] encode(long value)
    {
        byte[] buf = new byte[11];
        int n = 0;
        do
        {
            int b = 0x80 | (int) (value & 0x3F);
            value >>>= 6;
            if (value != 0)
                b |= 0x40;
            buf[n++] = (byte) b;
        } while (value != 0);
        byte[] result = new byte[n];
        System.arraycopy(buf, 0, result, 0, n);
        return result;
    }

    /**
     * Reads an encoded number from the start of the array.
     * 
     * @return the number, or -1 if the array is null or does not start with
     *         one.
     */
    public static long decode(byte[] bytes)
    {
        if (bytes == null)
            return -1;
        return decode(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads an encoded number from the stream, and no byte after it.
     * 
     * @return the number, or -1 if the stream ends or holds no number.
     */
    public static long decode(InputStream in)
    {
        long value = 0;
        int shift = 0;
        try
        {
            while (true)
            {
                int b = in.read();
                if (b < 0x80 || shift > 63)
                    return -1;
                value |= ((long) (b & 0x3F)) << shift;
                shift += 6;
                if ((b & 0x40) == 0)
                    return value;
            }
        } catch (IOException e)
        {
            return -1;
        }
    }

    public static byte[] toBytes(long value)
    {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; --i)
        {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    /**
     * @return the bytes (at most the last eight count) read with the highest
     *         first, or -1 for null.
     */
    public static long toLong(byte[] bytes)
    {
        if (bytes == null)
            return -1;
        long value = 0;
        for (int i = 0; i < bytes.length; ++i)
            value = (value << 8) | (bytes[i] & 0xFF);
        return value;
    }

    /** The eight bytes of toBytes, such as a UID's bytes from its number. */
    public static byte[] fromLong(long value)
    {
        return toBytes(value);
    }
}
