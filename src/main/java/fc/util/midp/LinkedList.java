package fc.util.midp;

import fc.util.midp.ds.JavaList;

/**
 * A list of linked entries (java.util.LinkedList).
 */
public class LinkedList extends JavaList {

    public LinkedList() {
        super(new java.util.LinkedList());
    }
}
