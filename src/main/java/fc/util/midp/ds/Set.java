package fc.util.midp.ds;

/**
 * A collection without duplicates.
 */
public interface Set extends Collection {

    /**
     * Removes every element that the given collection contains.
     */
    public boolean removeAll(Collection c);

    /**
     * Keeps only the elements that the given collection contains.
     */
    public boolean retainAll(Collection c);

    /**
     * Fills the given array if it is large enough, else a new one of its type.
     */
    public Object[] toArray(Object[] a);
}
