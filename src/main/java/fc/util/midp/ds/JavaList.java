package fc.util.midp.ds;

/**
 * Base of the list classes: hands each call on to a java.util list.
 */
public abstract class JavaList extends JavaCollection implements List {

    private final java.util.List list;

    protected JavaList(final java.util.List list) {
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
