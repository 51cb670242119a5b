package fc.syxaw.storage.hfsbase;

import fc.syxaw.query.QueryProcessor;
import fc.util.midp.io.FileNotFoundException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stand-in for the file-synchronisation layer's query streams: a file path may end in
 * "?prefix/rest"; the processor registered for the prefix opens the file's streams, given the
 * rest of the query.
 */
public class QueryStreamFactory
{
  private static final Hashtable processors = new Hashtable();

  public static void registerProcessor(String prefix, QueryProcessor processor)
  {
    processors.put(prefix, processor);
  }

  /**
   * The stream the processor of the query opens, or null when none takes it.
   */
  static InputStream openInputStream(fc.syxaw.fs.SyxawFile file, String query, boolean link)
    throws FileNotFoundException
  {
    String prefix = findPrefix(query);
    if (prefix == null)
    {
      return null;
    }
    return ((QueryProcessor) processors.get(prefix)).openInputStream(file,
      query.substring(prefix.length()), link);
  }

  static OutputStream openOutputStream(fc.syxaw.fs.SyxawFile file, String query, boolean link)
    throws FileNotFoundException
  {
    String prefix = findPrefix(query);
    if (prefix == null)
    {
      return null;
    }
    return ((QueryProcessor) processors.get(prefix)).openOutputStream(file,
      query.substring(prefix.length()), link);
  }

  private static String findPrefix(String query)
  {
    for (Enumeration e = processors.keys(); e.hasMoreElements();)
    {
      String prefix = (String) e.nextElement();
      if (query.startsWith(prefix))
      {
        return prefix;
      }
    }
    return null;
  }
}
