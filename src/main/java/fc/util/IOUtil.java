package fc.util;

import fc.util.midp.io.File;

import java.io.IOException;

/**
 * File helpers.
 */
public class IOUtil
{
    private IOUtil()
    {
    }

    /**
     * Deletes a file or folder, with recursive set also everything in it.
     * 
     * @throws IOException
     *             if the file is still there afterwards.
     */
    public static void delete(File file, boolean recursive) throws IOException
    {
        if (recursive)
            File.deleteRecursively(file);
        else
            file.delete();
        if (file.exists())
            throw new IOException("Could not delete " + file);
    }
}
