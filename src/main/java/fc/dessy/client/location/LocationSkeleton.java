package fc.dessy.client.location;

import fc.dessy.client.SyncWorker;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.List;
import fc.util.midp.ds.bloom.BloomFilter;

import java.io.IOException;

/**
 * Common base of the search locations: the listing (directories first, then files) with its
 * cursor and scroll offset, the registration id, the monitor that status messages are passed to,
 * and the background sync of the selected entry.
 */
public abstract class LocationSkeleton implements SearchLocation {

    /** Next id to hand out; ids follow the order in which locations are first asked for one. */
    private static int nextId = 0;

    /** -1 until getId is first called. */
    private int id = -1;

    /** Receives the info, warn and error messages of this location; may be null. */
    protected SyncMonitor monitor = null;

    /** Entry count of the last listing. */
    protected int totalCount = 0;

    protected List dirs = new ArrayList();
    protected List files = new ArrayList();

    /** Cursor over dirs and then files; -1 is before the first entry. */
    protected int index = 0;

    /** Number of rows scrolled away at the top of the listing. */
    private int scrollOffset = 0;

    /** Filter of the words this location holds, or null when there is none. */
    protected BloomFilter bloomFilter = null;

    /** When the last sync was started, and what it was started on (a file or a list of files). */
    protected long syncStartTime = 0;
    protected Object syncTarget = null;

    /** Runs refresh() in the background for requestSync(); created on first use. */
    private SyncWorker syncWorker = null;

    /**
     * The id is taken when first asked for, so locations that are registered get 0, 1, 2... in
     * the order of registration.
     */
    public final int getId() {
        synchronized (LocationSkeleton.class) {
            if (id == -1)
                id = nextId++;
        }
        return id;
    }

    /**
     * Returns the path the root of this location is linked as, "host/uid" for a remote location,
     * or null when the location has no server.
     */
    public final String getPath() {
        return getServerName();
    }

    /**
     * Local and Internet locations have no server.
     */
    public String getServerName() {
        return null;
    }

    public final void setBloomFilter(BloomFilter filter) {
        bloomFilter = filter;
    }

    /**
     * Creates the local entry for a listed file or directory, with its missing parent directories.
     * 
     * @param file the entry to create
     * @param asFile true for a file, false for a directory
     * @return true if the entry was created
     */
    protected final boolean createEntry(SyxawFile file, boolean asFile) throws IOException {
        SyxawFile parent = file.getParentFile();
        if (parent != null && !parent.exists())
            createEntry(parent, false);
        return asFile ? file.createNewFile() : file.mkdir();
    }

    /**
     * Tags the current entry: field is the namespace, such as "tag:", and word the tag in it.
     */
    public final boolean tagEntry(String field, String word) {
        return createFile(getCurrentItem(), field, word);
    }

    /**
     * Tags the entry dir with name + fileSuffix, for example "tag:" + "important".
     */
    public abstract boolean createFile(String dir, String name, String fileSuffix);

    public final void setMonitor(SyncMonitor m) {
        monitor = m;
    }

    public final void info(String message) {
        if (monitor != null)
            monitor.info(message);
    }

    /**
     * Warnings also end a sync started here, whose duration is logged.
     */
    public final void warn(String message) {
        if (syncTarget != null) {
            Log.info("Sync of " + syncTarget + " reported after "
                    + (System.currentTimeMillis() - syncStartTime) + " ms: " + message);
            syncTarget = null;
        }
        if (monitor != null)
            monitor.warn(message);
    }

    public final void error(String message) {
        if (monitor != null)
            monitor.error(message);
    }

    public final void updateTraffic(long bytesUp, long messagesUp, long bytesDown, long messagesDown) {
        if (monitor != null)
            monitor.updateTraffic(bytesUp, messagesUp, bytesDown, messagesDown);
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final List getDirs() {
        return dirs;
    }

    public final List getFiles() {
        return files;
    }

    public final int getResultCount() {
        return dirs.size() + files.size();
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the scroll offset: the number of entries above the first row shown.
     */
    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Sets the scroll offset returned by getScrollOffset.
     */
    public final void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    /**
     * Moves the cursor to the next entry.
     * 
     * @return false, leaving the cursor as it is, when it is at the last entry
     */
    public final boolean selectNext() {
        if (index + 1 < getResultCount()) {
            index++;
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to the previous entry.
     * 
     * @return false, leaving the cursor as it is, when it is at the first entry
     */
    public final boolean selectPrevious() {
        if (index > 0) {
            index--;
            return true;
        }
        return false;
    }

    /**
     * True while there is no listing to show, ready for a search.
     */
    public final boolean isEmpty() {
        return getResultCount() == 0;
    }

    /**
     * Searches run on the caller's thread and are over when they return, so no other thread ever
     * sees one in progress.
     */
    public final boolean isRunning() {
        return false;
    }

    /**
     * Syncs the selected entry in the background: the SyncWorker runs refresh().
     */
    public final synchronized void requestSync() {
        if (syncWorker == null)
            syncWorker = new SyncWorker(this);
        syncWorker.requestSync();
    }
}
