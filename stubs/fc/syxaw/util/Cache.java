package fc.syxaw.util;

/**
 * Stand-in for the file-synchronisation layer's cache interface: a map that may forget entries.
 */
public interface Cache
{
  public Object get(Object key);

  public void put(Object key, Object value);

  public boolean containsKey(Object key);

  public void clear();
}
