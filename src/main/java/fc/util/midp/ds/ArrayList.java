package fc.util.midp.ds;

/**
 * A list in an array (java.util.ArrayList).
 */
public class ArrayList extends JavaCollection implements List {

    private final java.util.List list;

    public ArrayList() {
        this(new java.util.ArrayList());
    }

    private ArrayList(final java.util.List list) {
        super(list);
        this.list = list;
    }

    public Object get(final int index) {
        return list.get(index);
    }

    public int indexOf(final Object o) {
        return list.indexOf(o);
    }

    /**
     * Iterates the list from its start.
     */
    public Iterator listIterator() {
        return iterator();
    }

    public Object remove(final int index) {
        return list.remove(index);
    }

    public Object set(final int index, final Object element) {
        return list.set(index, element);
    }
}
