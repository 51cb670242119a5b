package fc.syxaw.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the file-synchronisation layer's LRU cache: keeps at most <code>size</code>
 * entries and forgets the least recently used one first. A size of 0 or less keeps nothing.
 */
public class LruCache implements Cache
{
  private final int size;
  private final LinkedHashMap map;

  public LruCache(final int size)
  {
    this.size = size;
    // Access order, so get moves an entry to the young end.
    map = new LinkedHashMap(16, 0.75f, true)
    {
      protected boolean removeEldestEntry(Map.Entry eldest)
      {
        return size() > LruCache.this.size;
      }
    };
  }

  public synchronized Object get(Object key)
  {
    return map.get(key);
  }

  public synchronized void put(Object key, Object value)
  {
    if (size > 0)
    {
      map.put(key, value);
    }
  }

  public synchronized boolean containsKey(Object key)
  {
    return map.containsKey(key);
  }

  public synchronized void clear()
  {
    map.clear();
  }
}
