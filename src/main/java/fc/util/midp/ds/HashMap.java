package fc.util.midp.ds;

/**
 * A map kept by hash (java.util.HashMap).
 */
public class HashMap implements Map {

    private final java.util.Map map = new java.util.HashMap();

    public void clear() {
        map.clear();
    }

    public boolean containsKey(final Object key) {
        return map.containsKey(key);
    }

    /**
     * A copy of the key-value pairs, as {@link Map.Entry} elements.
     */
    public Set entrySet() {
        final java.util.ArrayList entries = new java.util.ArrayList(map.size());
        for (java.util.Iterator i = map.entrySet().iterator(); i.hasNext();) {
            final java.util.Map.Entry e = (java.util.Map.Entry) i.next();
            entries.add(new Entry(e.getKey(), e.getValue()));
        }
        return new HashSet(entries);
    }

    public Object get(final Object key) {
        return map.get(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * A copy of the keys.
     */
    public Set keySet() {
        return new HashSet(map.keySet());
    }

    public Object put(final Object key, final Object value) {
        return map.put(key, value);
    }

    public Object remove(final Object key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public String toString() {
        return map.toString();
    }

    /**
     * One key and the value it had when the entry set was taken.
     */
    private static final class Entry implements Map.Entry {

        private final Object key;
        private final Object value;

        Entry(final Object key, final Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }
}
