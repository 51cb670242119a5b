/*
 * Answers queries that start with "properties=" by opening the file's own streams, and returns
 * null for any other query. A true all or append flag picks the file's link stream instead of its
 * normal one. Output streams are always opened with false.
 */
package fc.dessy.storage;

import fc.syxaw.query.QueryProcessor;
import fc.util.log.Log;
import fc.util.midp.io.FileNotFoundException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens streams for <tt>properties=</tt> queries.
 *
 */
public class PropertyProcessor implements QueryProcessor
{
  
  public final InputStream openInputStream(fc.syxaw.fs.SyxawFile file, String query, boolean all)
    throws FileNotFoundException
  {
    final InputStream fis;
    // The prefix test is case-sensitive and ignores whatever follows the equals sign.
    if (query.startsWith("properties="))
    {
      if (Log.isLoggable(Log.DEBUG))
      {
        Log.log("Query recognised, opening IS: "+query, Log.DEBUG);
      }
      if (all)
      {
        fis = file.getLinkInputStream();
      }
      else
      {
        fis = file.getInputStream();
      }
      return fis;
    }
    return null;
  }
  
  public final OutputStream openOutputStream(fc.syxaw.fs.SyxawFile file, String query, boolean append)
    throws FileNotFoundException
  {
    final OutputStream fos;
    if (query.startsWith("properties="))
    {
      if (Log.isLoggable(Log.DEBUG))
      {
        Log.log("Query recognised, opening OS: "+query, Log.DEBUG);
      }
      if (append)
      {
        fos = file.getLinkOutputStream(false);
      }
      else
      {
        fos = file.getOutputStream(false);
      }
      return fos;
    }
    return null;
  }
}
