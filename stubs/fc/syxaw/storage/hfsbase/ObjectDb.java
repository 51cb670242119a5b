package fc.syxaw.storage.hfsbase;

import fc.dessy.DessyConfig;
import fc.util.bytedb.ByteDb;
import fc.util.log.Log;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Iterator;
import fc.util.midp.io.File;

import java.util.Enumeration;

/**
 * Stand-in for the file-synchronisation layer's object store: a persistent map from String keys
 * to objects over a fc.util.bytedb.ByteDb (of the class DessyConfig.BYTEDB_CLASS); a subclass
 * says how a value becomes bytes and back.
 */
public abstract class ObjectDb
{
  private ByteDb db = null;

  /**
   * Values read or written, when caching; null otherwise.
   */
  private HashMap cache = null;

  protected ObjectDb(File dbFile, boolean useCache)
  {
    if (useCache)
    {
      cache = new HashMap();
    }
    try
    {
      db = ((ByteDb) Class.forName(DessyConfig.BYTEDB_CLASS).newInstance()).open(dbFile,
        useCache);
    }
    catch (Exception e)
    {
      Log.log("Could not open " + DessyConfig.BYTEDB_CLASS + " for " + dbFile, Log.ERROR, e);
    }
  }

  protected abstract byte[] toBytes(Object value);

  protected abstract Object fromBytes(byte[] bytes);

  public synchronized void put(String key, Object value)
  {
    db.put(key.getBytes(), toBytes(value));
    if (cache != null)
    {
      cache.put(key, value);
    }
  }

  /**
   * The value of a key, or null.
   */
  public synchronized Object get(String key)
  {
    if (cache != null && cache.containsKey(key))
    {
      return cache.get(key);
    }
    Object value = fromBytes(db.get(key.getBytes()));
    if (cache != null)
    {
      cache.put(key, value);
    }
    return value;
  }

  public synchronized void remove(String key)
  {
    db.delete(key.getBytes());
    if (cache != null)
    {
      cache.remove(key);
    }
  }

  /**
   * Iterates over the keys (Strings).
   */
  public Iterator iterator()
  {
    final Enumeration keys = db.keys();
    return new Iterator()
    {
      public boolean hasNext()
      {
        return keys.hasMoreElements();
      }

      public Object next()
      {
        return new String((byte[]) keys.nextElement());
      }

      public void remove()
      {
        throw new UnsupportedOperationException();
      }
    };
  }
}
