package fc.util.midp.ds;

/**
 * An ordered collection reached by index.
 */
public interface List extends Collection {

    public void clear();

    public Object get(int index);

    /**
     * Index of the first element equal to o, or -1.
     */
    public int indexOf(Object o);

    /**
     * Fills the given array if it is large enough, else a new one of its type.
     */
    public Object[] toArray(Object[] a);

    /**
     * Removes the element at index; returns it.
     */
    public Object remove(int index);

    /**
     * Replaces the element at index; returns the one it replaces.
     */
    public Object set(int index, Object element);
}
