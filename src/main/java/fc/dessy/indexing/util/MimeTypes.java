/*
 * Maps a file or input stream to a MIME type string by wrapping the stream in a MimeTyper,
 * returning null when opening or reading fails. getMimeType checks and opens the file, delegates
 * to readMimeType, then may refine a plain-text result by file name suffix.
 */
package fc.dessy.indexing.util;

import fc.util.log.Log;
import fc.util.midp.io.File;
import fc.util.midp.io.FileNotFoundException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Various static methods for dealing with MIME types.
 */
public class MimeTypes
{
    /**
     * Determine mimetype of the given file.
     */
    public static String getMimeType(File file)
    {
        try
        {
            file.ensureExists();
            String mime = readMimeType(file.openInputStream());
            if(mime == null)
            {
                if(Log.isLoggable(Log.DEBUG))
                    { Log.log("Mimetype of "+ file +": "+ mime); }
                return null;
            }
            // Only a plain-text result is refined by name; every other type passes through
            // unchanged.
            if(mime.equals("text/plain"))
            {
                if(file.getName().endsWith("")) {        // mail file
                    mime = "text/x-mail";
                } else if(file.getName().endsWith(".smart")) {
                    mime = "text/smart";
                }
            }
            return mime;
        }
        catch(FileNotFoundException e)
            { Log.log("Sorry, could not open FIS to "+ file.getName() +".", Log.WARNING, e);
            e.printStackTrace(); return null; }
    }

    /**
     * Read mime type from given inputstream.
     */
    public static String readMimeType(InputStream fis)
    {
        MimeTyper t = null;
        String mt = null;
        try
        {
            t = new MimeTyper(fis);
            mt = t.getMimeType();
            t.close();
        }
        catch(IOException e)
            { Log.log("Unable to get mime type!!!", Log.ERROR);
              // A failing second close is ignored, so the caller gets whatever mt held before the
              // error, possibly null.
              try { if(t != null) { t.close(); } } catch(IOException e2) {} }
        return mt;
    }
}
