/*
 * Passes each Iterator call straight to a java.util.Iterator, so that iterator's order, rules and
 * exceptions hold unchanged.
 */
package fc.util.midp.ds;

/**
 * An {@link Iterator} over a java.util.Iterator.
 */
class JavaIterator implements Iterator {

    private final java.util.Iterator it;

    JavaIterator(final java.util.Iterator it) {
        this.it = it;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Object next() {
        return it.next();
    }

    public void remove() {
        it.remove();
    }
}
