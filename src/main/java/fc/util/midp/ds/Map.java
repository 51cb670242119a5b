package fc.util.midp.ds;

/**
 * Maps keys to values, one value a key.
 */
public interface Map {

    /**
     * One key and its value.
     */
    public interface Entry {

        public Object getKey();

        public Object getValue();
    }

    public void clear();

    public boolean containsKey(Object key);

    /**
     * The key-value pairs as a set of {@link Entry}.
     */
    public Set entrySet();

    /**
     * The value stored under key, or null.
     */
    public Object get(Object key);

    public Set keySet();

    /**
     * Stores value under key; returns the value it replaces, or null.
     */
    public Object put(Object key, Object value);

    /**
     * Removes key; returns its value, or null.
     */
    public Object remove(Object key);

    public int size();
}
