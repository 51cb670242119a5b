package fc.util.midp.ds;

/**
 * A collection without duplicates, kept in the order of its comparator (or of the elements' own
 * ordering when it has none). It fills arrays through toArrayInto, so it is not a {@link Set}.
 */
public interface SortedSet extends Collection {

    public void clear();

    /**
     * The comparator that orders this set, or null for the elements' own ordering.
     */
    public Comparator comparator();

    /**
     * The lowest element.
     */
    public Object firstElement();

    public boolean isEmpty();

    public boolean remove(Object o);

    /**
     * Removes every element that the given collection contains.
     */
    public boolean removeAll(Collection c);

    /**
     * Keeps only the elements that the given collection contains.
     */
    public boolean retainAll(Collection c);

    /**
     * The elements from fromElement on, as a view of this set.
     */
    public SortedSet subSet(Object fromElement);

    public Object[] toArray();

    /**
     * Fills the given array if it is large enough, else a new one of its type.
     */
    public Object[] toArrayInto(Object[] a);
}
