/*
 * Maps string keys to long values on top of a ByteDb whose class is named in the configuration,
 * encoding each value with VarLongUtil. When built with cached set, it also keeps an LRU cache of
 * recent values and a write buffer of up to 50 entries, which flush pushes to the store. get
 * checks the cache, then the buffer, then the store. put, delete, get and flush are synchronized
 * on the instance.
 */
package fc.dessy.storage;

import fc.dessy.DessyConfig;
import fc.syxaw.util.Cache;
import fc.syxaw.util.LruCache;
import fc.util.Util;
import fc.util.bytedb.ByteDb;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Iterator;
import fc.util.midp.io.File;

/**
 * A database storing <tt>long</tt> values.
 *
 * @see fc.util.dessy.VarLongUtil
 * @see fc.util.bytedb.ByteDb
 *
 */
public class LongDb
{
  private ByteDb db;
  private HashMap pendingWrites;
  private Cache cache = null;
  /**
   * The hit and miss counters are static, so they add up over every LongDb instance.
   */
  private static int cacheHits = 0;
  private static int cacheMisses = 0;
  
  public LongDb(final File file, final boolean cached)
  {
    if (cached)
    {
      pendingWrites = new HashMap();
      cache = new LruCache(DessyConfig.LONGDB_CACHE_SIZE);
    }
    try
    {
      // The store class is loaded by name, and its getInstance then supplies the instance bound to
      // the file. A reflection failure is only logged.
      db = (ByteDb)Class.forName(DessyConfig.BYTEDB_CLASS).newInstance();
      db = db.getInstance(file, cached);
    }
    catch (InstantiationException err)
    {
      err.printStackTrace();
      Log.error("Could not instantiate "+DessyConfig.BYTEDB_CLASS+": "+err);
    }
    catch (IllegalAccessException err)
    {
      err.printStackTrace();
      Log.error("Could not instantiate "+DessyConfig.BYTEDB_CLASS+": "+err);
    }
    catch (ClassNotFoundException err)
    {
      err.printStackTrace();
      Log.error("Could not instantiate "+DessyConfig.BYTEDB_CLASS+": "+err);
    }
  }
  
  public final synchronized void put(String key, final long value)
  {
    // A hit is counted when the key is already cached, before the new value is written.
    if (cache != null && cache.containsKey(key))
    {
      recordHit();
    }
    else
    {
      recordMiss();
    }
    if (pendingWrites != null)
    {
      // An existing key is overwritten in place, so it doesn't count toward the 50-entry limit.
      if (pendingWrites.containsKey(key))
      {
        pendingWrites.put(key, Long.valueOf(value));
      }
      else if (pendingWrites.size() < 50)
      {
        pendingWrites.put(key, Long.valueOf(value));
      }
      else
      {
        // Buffer is full: write the pending values out first.
        flush();
        pendingWrites.put(key, Long.valueOf(value));
      }
    }
    else
    {
      db.put(key.getBytes(), VarLongUtil.toBytes(value));
    }
    if (cache != null)
    {
      cache.put(key, Long.valueOf(value));
    }
  }
  
  public final synchronized void delete(String key)
  {
    // The buffered value is dropped before the store delete, so a later flush can't write it back.
    if (pendingWrites != null && pendingWrites.containsKey(key))
    {
      pendingWrites.remove(key);
    }
    db.delete(key.getBytes());
    if (cache != null)
    {
      // Caches -1, the value get reports for a missing key. get treats a cached -1 as a miss and
      // reads on through the buffer and the store.
      cache.put(key, Long.valueOf(-1L));
    }
  }
  
  /** Gets the value stored for a string key, or -1.
   */
  public final synchronized long get(String key)
  {
    if (Util.isEmpty(key))
    {
      return -1;
    }
    // Check cache.
    long result = -1;
    if (cache != null)
    {      
      Long cachedValue = (Long)cache.get(key);
      if (cachedValue != null)
      {
        result = cachedValue.longValue();
      }
      // A cached -1 counts as absent, so after a delete the lookup falls through to the buffer and
      // then the store.
      if (result != -1)
      {
        recordHit();
      }
    }
    if (result != -1)
    {
      return result;
    }
    recordMiss();
    final long longValue;
    // Check pendingWrites
    if (pendingWrites != null && pendingWrites.containsKey(key))
    {      
      longValue = ((Long)pendingWrites.get(key)).longValue();
    }
    // Retrieve from db.
    else
    {
      longValue = VarLongUtil.toLong(db.get(key.getBytes()));
    }
    // Cache result, even if the value is -1.
    if (cache != null)
    {
      cache.put(key, Long.valueOf(longValue));
    }
    return longValue;
  }
  
  public final synchronized void flush()
  {
    if (pendingWrites == null)
    {
      return;
    }
    // Writes each buffered entry to the store and then empties the buffer. The cache already holds
    // these values, so it is left alone.
    Iterator iterator = pendingWrites.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = (String)iterator.next();
      db.put(key.getBytes(), VarLongUtil.toBytes(((Long)pendingWrites.get(key)).longValue()));
    }
    pendingWrites.clear();
  }
  
  private final void recordHit()
  {
    cacheHits++;
  }
  
  private final void recordMiss()
  {
    cacheMisses++;
  }
}
