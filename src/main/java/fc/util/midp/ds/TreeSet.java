/*
 * Keeps elements ordered in a java.util.TreeSet, adapting a given package Comparator to the
 * java.util one; subSet wraps the tail view with the same comparator.
 */
package fc.util.midp.ds;

/**
 * A set kept in order (java.util.TreeSet).
 */
public class TreeSet extends JavaCollection implements SortedSet {

    private final Comparator comparator;

    /**
     * A set ordered by the given comparator, or by the elements' own ordering when it is null.
     */
    public TreeSet(final Comparator comparator) {
        // With a null comparator the elements' natural ordering applies, so they must be mutually
        // Comparable.
        this(comparator == null ? new java.util.TreeSet() : new java.util.TreeSet(new java.util.Comparator() {
            public int compare(final Object o1, final Object o2) {
                return comparator.compare(o1, o2);
            }
        }), comparator);
    }

    private TreeSet(final java.util.SortedSet set, final Comparator comparator) {
        super(set);
        this.comparator = comparator;
    }

    public Comparator comparator() {
        return comparator;
    }

    /**
     * An empty set makes first() throw NoSuchElementException.
     */
    public Object firstElement() {
        return ((java.util.SortedSet) items).first();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * The tail view shares storage with this set, so changes show in both; adding below
     * fromElement through it fails.
     */
    public SortedSet subSet(final Object fromElement) {
        return new TreeSet(((java.util.SortedSet) items).tailSet(fromElement), comparator);
    }

    public Object[] toArray() {
        return items.toArray();
    }

    public Object[] toArrayInto(final Object[] a) {
        return items.toArray(a);
    }
}
