package fc.dessy.index;

import fc.dessy.DessyConfig;
import fc.dessy.storage.FileSystem;
import fc.syxaw.fs.UID;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.midp.ds.Set;

import java.util.Date;

/**
 * abstract class for implementing common functions.
 *
 */
abstract class BasicIndex implements Index {

    /**
     * clears all data from indexes. Only call this if you're willing to rebuild the index
     * from scratch afterwards.
     */
    public void clear() {
        // nothing to clear by default
    }

    /**
     * returns the total number of files known to this index.
     *
     * @return how many files are indexed; 0 if no file system is available
     */
    public long getTotalFiles() {
        return
            (FileSystem.instance != null) ? FileSystem.instance.getFileCount() : 0;
    }

    /**
     * A null UID or null prefix yields null before any lookup. Otherwise the UID bytes become the
     * data number that getWords2 expects, and the lookup time is logged only in debug mode.
     */
    public Set getWordsOf(UID uid, String prefix) {
        if (uid == null) return null;
        if (prefix == null) return null;

        long t1 = new Date().getTime();
        Set s = getWords2(
            VarLongUtil.toLong(uid.getBytes()),
            prefix);
        long t2 = new Date().getTime();
        if (DessyConfig.debug)
            Log.log("getWords(" + uid + ", " + prefix + ") took " + (t2 - t1) + " msec.");
        return s;
    }

    /**
     * Receives the data number derived from the UID rather than the UID itself; implementations
     * return null when nothing is stored for that number and prefix.
     */
    public abstract Set getWords2(long dnum, String prefix);

}
