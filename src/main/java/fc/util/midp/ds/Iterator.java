package fc.util.midp.ds;

/**
 * Walks the elements of a collection once.
 */
public interface Iterator {

    public boolean hasNext();

    public Object next();

    /**
     * Removes the element last returned by next().
     */
    public void remove();
}
