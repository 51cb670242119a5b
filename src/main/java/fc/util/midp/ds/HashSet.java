package fc.util.midp.ds;

/**
 * A set kept by hash (java.util.HashSet).
 */
public class HashSet extends JavaCollection implements Set {

    public HashSet() {
        super(new java.util.HashSet());
    }

    /**
     * A set holding the given elements.
     */
    HashSet(final java.util.Collection elements) {
        super(new java.util.HashSet(elements));
    }
}
