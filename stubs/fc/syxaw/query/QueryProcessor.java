package fc.syxaw.query;

import fc.util.midp.io.FileNotFoundException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the file-synchronisation layer's query processor: opens the streams of a file
 * whose path ends in "?query" (see QueryStreamFactory). Null means the query is not its.
 */
public interface QueryProcessor
{
  /**
   * @param link whether the link's data is read
   */
  public InputStream openInputStream(fc.syxaw.fs.SyxawFile file, String query, boolean link)
    throws FileNotFoundException;

  /**
   * @param link whether the link's data is written
   */
  public OutputStream openOutputStream(fc.syxaw.fs.SyxawFile file, String query, boolean link)
    throws FileNotFoundException;
}
