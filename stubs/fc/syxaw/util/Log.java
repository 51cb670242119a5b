package fc.syxaw.util;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the file-synchronisation layer's log: keeps its entries per category (the
 * synchronisation logs to "sync") so a program can read them back, and passes each on to
 * fc.util.log.Log.
 */
public class Log
{
  private static final Hashtable categories = new Hashtable();

  /**
   * Adds an entry to a category and logs it at the given level.
   */
  public static void log(String category, String message, int level)
  {
    Entry entry = new Entry(category, message);
    synchronized (categories)
    {
      Vector entries = (Vector) categories.get(category);
      if (entries == null)
      {
        entries = new Vector();
        categories.put(category, entries);
      }
      entries.addElement(entry);
    }
    fc.util.log.Log.log(entry.toString(), level);
  }

  /**
   * The number of entries kept in a category.
   */
  public static int getEntryCount(String category)
  {
    synchronized (categories)
    {
      Vector entries = (Vector) categories.get(category);
      return entries == null ? 0 : entries.size();
    }
  }

  /**
   * The entry at index i of a category; 0 is the oldest.
   */
  public static Entry getEntry(String category, int i)
  {
    synchronized (categories)
    {
      return (Entry) ((Vector) categories.get(category)).elementAt(i);
    }
  }

  /**
   * One log entry: when, which category and what.
   */
  public static class Entry
  {
    private final long time;
    private final String category;
    private final String message;

    Entry(String category, String message)
    {
      this.time = System.currentTimeMillis();
      this.category = category;
      this.message = message;
    }

    public String toString()
    {
      return new Date(time) + " [" + category + "] " + message;
    }
  }
}
