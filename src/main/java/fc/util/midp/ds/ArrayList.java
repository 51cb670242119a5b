package fc.util.midp.ds;

/**
 * A list in an array (java.util.ArrayList).
 */
public class ArrayList extends JavaList {

    public ArrayList() {
        super(new java.util.ArrayList());
    }
}
