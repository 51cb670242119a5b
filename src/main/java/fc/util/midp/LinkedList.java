package fc.util.midp;

import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.JavaCollection;
import fc.util.midp.ds.List;

/**
 * A list of linked entries (java.util.LinkedList).
 */
public class LinkedList extends JavaCollection implements List {

    private final java.util.List list;

    public LinkedList() {
        this(new java.util.LinkedList());
    }

    private LinkedList(final java.util.List list) {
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
