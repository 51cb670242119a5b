package fc.util.midp.ds;

/**
 * A group of objects: the members that lists and sets share.
 */
public interface Collection {

    /**
     * Adds the object; true if the collection changed.
     */
    public boolean add(Object o);

    /**
     * Adds every element of the given collection; true if this collection changed.
     */
    public boolean addAll(Collection c);

    public boolean contains(Object o);

    public Iterator iterator();

    public int size();
}
