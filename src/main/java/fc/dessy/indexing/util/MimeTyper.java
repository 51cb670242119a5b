package fc.dessy.indexing.util;

import fc.dessy.lang.TextLib;
import fc.util.MagicInputStream;
import fc.util.StringUtil;
import fc.util.log.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Try to determine mimetype of an input stream.  This implementation is rather
 * stupid and rolls its own magic-lookup.
 */
public class MimeTyper extends MagicInputStream
{
    //-- Constructor --//
    
    /**
     * Wrap the given inputstream.
     * @param is the input stream whose mime-type is to be determined
     * @throws IOException passed on from the wrapped stream
     */
    public MimeTyper(InputStream is) throws IOException
    {
        super(is);
    }
    
    //-- Detector --//
    
    private static final byte [][][] signatures = {
        { {(byte)0xCA, (byte)0xFE, (byte)0xBA, (byte)0xBE, 0, 0}, "application/x-java".getBytes() },
        { {(byte)0x89, 0x50, 0x4e, 0x47}, "image/png".getBytes() },
        { "%!".getBytes(), "application/postscript".getBytes() },
        { "".getBytes(), "application/pdf".getBytes() },
        { "GIF".getBytes(), "image/gif".getBytes() },
        { "!<arch>".getBytes(), "application/x-deb".getBytes() },
    };
    /** Number of bytes to read and examine as header. */
    protected final int getHeaderLength()
    {
        return 6;
    }

    /** Try to identify mimetype based on contents of header. */
    protected final String detectMimeType(byte [] header, int numBytes)
    {
        if(numBytes <= 0)
            { return "text/empty"; }
        for(int i = 0; i < signatures.length; i++)
        {
            byte [] mag = signatures[i][0];
            byte [] mt = signatures[i][1];
            int ml = mag.length;
            int hl = numBytes;

            // a signature matches if the compared prefix of the header agrees with it
            String res = new String(mt);
            for(int j = 0; j < ml && j < hl; j++)
            {
                if(header[j] != mag[j])
                    { res = null; break; }
            }
            if(res != null)
            {
                if(Log.isLoggable(Log.DEBUG))
                    { Log.log("Identified "+ res +" from: "+ numBytes +" bytes: "+ StringUtil.bytesToString(header)); }
                return res;
            }
        }

        // Is everything an ASCII character in our short header?
        for(int i = 0; i < numBytes; i++)
            if(header[i] > 127 || header[i] < 32)
            {
                // check for acceptable special characters
                boolean ok = false;
                for(int j = 0; j < TextLib.allowedControlChars.length; j++)
                    if(header[i] == TextLib.allowedControlChars[j])
                    {
                        ok = true;
                        break;
                    }
                if(!ok)
                    { return "application/octet-stream"; }
            }
        return "text/plain";
    }
    
}
