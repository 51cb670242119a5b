package fc.util.midp.ds;

/**
 * Base of the collection classes: hands each call on to a java.util collection.
 */
public abstract class JavaCollection implements Collection {

    /**
     * The java.util collection that holds the elements.
     */
    protected final java.util.Collection items;

    protected JavaCollection(final java.util.Collection items) {
        this.items = items;
    }

    public boolean add(final Object o) {
        return items.add(o);
    }

    public boolean addAll(final Collection c) {
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            if (items.add(i.next())) {
                changed = true;
            }
        }
        return changed;
    }

    public void clear() {
        items.clear();
    }

    public boolean contains(final Object o) {
        return items.contains(o);
    }

    public Iterator iterator() {
        return new JavaIterator(items.iterator());
    }

    public boolean remove(final Object o) {
        return items.remove(o);
    }

    /**
     * Removes each element of c as this collection finds it (a sorted set by its comparator).
     */
    public boolean removeAll(final Collection c) {
        boolean changed = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            if (items.remove(i.next())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Keeps the elements for which c.contains answers true (a sorted set answers by its comparator).
     */
    public boolean retainAll(final Collection c) {
        boolean changed = false;
        for (java.util.Iterator i = items.iterator(); i.hasNext();) {
            if (!c.contains(i.next())) {
                i.remove();
                changed = true;
            }
        }
        return changed;
    }

    public int size() {
        return items.size();
    }

    public Object[] toArray(final Object[] a) {
        return items.toArray(a);
    }

    public String toString() {
        return items.toString();
    }
}
