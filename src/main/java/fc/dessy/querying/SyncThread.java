/*
 * Runs file synchronization on one shared background thread and reports its progress as status
 * strings to a SyncMonitor. Callers get the single instance through syncAll or syncFiles, which
 * either schedule a sync from the server root or queue a copy of a file list, and then call
 * startOrResume to start or wake the thread. Each pass of run either pops one queued batch or
 * syncs from the root, then waits on the instance until the next startOrResume, unless batches
 * remain. The queue is shared between caller threads and the worker and is locked on itself;
 * status, monitor and lastTime feed setStatus and getStatus.
 */
package fc.dessy.querying;

import fc.dessy.api.DessyApi;
import fc.syxaw.api.SynchronizationException;
import fc.syxaw.fs.SynchronizationEngine;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.util.Progress;
import fc.util.Stack;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.Iterator;
import fc.util.midp.io.FileNotFoundException;

import java.io.IOException;

public class SyncThread extends Thread {

    /**
     * Index 0 of each pair is the in-progress text and index 1 the final text; only the final ones
     * count for isStatusMessage.
     */
    private static String[] filesStatus = {"Synchronizing files", "Files synchronized"};

    private static String[] metadataStatus = {"Synchronizing metadata", "Metadata synchronized"};

    private static String[] allFilesStatus = {"Synchronizing all files", "All files synchronized"};

    /**
     * Both entries are final messages, matched by isStatusMessage as well as by run.
     */
    public static final String[] messages = {"NOT Synchronizing, unlinked file found.", "No files to synchronize."};

    /**
     * Shared by syncAll and syncFiles, so every caller configures and wakes the same thread.
     */
    private static SyncThread instance = null;

    /**
     * Stack of batch lists, so the most recently queued batch is popped first.
     */
    private Stack queue;

    /**
     * Null means the next pass pops a batch; otherwise the pass syncs from this file, which is the
     * server root.
     */
    private SyxawFile currentFile;

    private boolean metadataOnly;

    private SyncMonitor monitor;

    /**
     * Set when run begins; startOrResume uses it to choose between notify and start.
     */
    private boolean running;

    private String status;

    private long lastTime;

    /** Set by startOrResume, so that a call made while a sync runs is not lost. */
    private boolean resumed;

    /**
     * Checks whether a string represents a final status message or not
     *
     * @param s the string to check
     * @return true whether a string represents a status message, false otherwise
     */
    public static boolean isStatusMessage(String s) {
        // Calling with null throws NullPointerException, because s.equals is called on the
        // argument.
        if (s.equals(allFilesStatus[1])
                || s.equals(filesStatus[1])
                || s.equals(metadataStatus[1])
                || s.equals(messages[0])
                || s.equals(messages[1]))
            return true;
        else
            return false;
    }

    /**
     * Defaults are set before configure or setStatus runs, and lastTime is taken only after the
     * first status report.
     */
    private SyncThread(boolean metadataOnly, ArrayList toSynchronize, SyncMonitor monitor) {
        this.queue = new Stack();
        currentFile = null;
        this.metadataOnly = false;
        this.monitor = null;
        running = false;
        status = "Starting up";
        lastTime = 0;
        if (toSynchronize == null) {
            this.metadataOnly = metadataOnly;
            this.monitor = monitor;
            currentFile = Syxaw.getFile(ServerConfig.ROOT);
            setStatus(metadataOnly ? metadataStatus[0] : allFilesStatus[0]);
        } else {
            configure(metadataOnly, toSynchronize, monitor);
        }
        lastTime = System.currentTimeMillis();
    }

    /**
     * A null list schedules a root sync; a list is copied into a new batch, so the caller's list
     * object can change later without affecting what is synced.
     */
    private void configure(boolean metadataOnly, ArrayList toSynchronize, SyncMonitor monitor) {
        if (toSynchronize == null) {
            this.metadataOnly = metadataOnly;
            this.monitor = monitor;
            currentFile = Syxaw.getFile(ServerConfig.ROOT);
            setStatus(metadataOnly ? metadataStatus[0] : allFilesStatus[0]);
        } else {
            ArrayList batch = new ArrayList();
            batch.addAll(toSynchronize);
            synchronized (queue) {
                queue.push(batch);
            }
            currentFile = null;
            setStatus(filesStatus[0]);
            this.monitor = monitor;
        }
    }

    /**
     * Sets configuration so next switch re-synchronizes all files
     * <b>NOT</b> metadata only.
     */
    public static SyncThread syncAll(boolean all, SyncMonitor monitor) {
        return obtain(null, monitor);
    }

    /**
     * Queues the given files for the next synchronization.
     */
    public static SyncThread syncFiles(ArrayList toSynchronize, SyncMonitor monitor) {
        return obtain(toSynchronize, monitor);
    }

    /**
     * Creates the instance on the first call and reconfigures it afterwards, always with
     * metadataOnly false; it does not start the thread.
     */
    private static SyncThread obtain(ArrayList al, SyncMonitor monitor) {
        if (instance == null)
            instance = new SyncThread(false, al, monitor);
        else
            instance.configure(false, al, monitor);
        return instance;
    }

    /**
     * Starts the thread, or wakes it up if it is already running.
     */
    public final void startOrResume() {
        // A live thread waits on this object at the end of each pass; notify wakes it to pick up
        // the new configuration, and resumed keeps the call for a thread still busy.
        if (running) {
            synchronized (this) {
                resumed = true;
                notify();
            }
        } else {
            start();
        }
        // Elapsed times reported by setStatus are measured from this moment.
        lastTime = System.currentTimeMillis();
    }

    public void run() {
        running = true;
        boolean queueEmpty;
        while (running) {
            // currentFile stays set after a root sync, so every wake repeats the root sync until a
            // file list is queued.
            if (currentFile == null) {
                if (queue == null) {
                    Log.log("[SyncThread] " + "No files to synchronize!", Log.WARNING);
                    setStatus(messages[1]);
                } else {
                    ArrayList files = null;
                    synchronized (queue) {
                        if (queue.size() > 0) {
                            files = (ArrayList) queue.pop();
                        }
                    }
                    if (files == null) {
                        // None left: an earlier pass took the batch this wake was for.
                    } else if (files.size() == 0 || ((fc.syxaw.fs.SyxawFile) files.get(0)).getLink() == null) {
                        // Reached for an empty batch as well as for a batch whose first file has
                        // no link; only that first file is checked.
                        Log.log("[SyncThread] " + "NOT Synchronizing, unlinked file found.", Log.INFO);
                        setStatus(messages[0]);
                    } else {
                        Log.log("[SyncThread] " + "Synchronizing " + files, Log.INFO);
                        setStatus(filesStatus[0]);
                        try {
                            SynchronizationEngine.getInstance().synchronize(files, true, true);
                            // Caches are cleared only after the whole batch synchronized without
                            // an exception.
                            Query.clearCaches();
                            setStatus(filesStatus[1]);
                            for (Iterator itr = files.iterator(); itr.hasNext();) {
                                // Files are reported one by one, only after the batch as a whole
                                // succeeded.
                                DessyApi.fileSynchronized((SyxawFile) itr.next());
                            }
                        } catch (FileNotFoundException e) {
                            // The popped batch is not queued again, so a failed batch is dropped.
                            Log.log("[SyncThread] " + "Could not synchronize " + files + "!", Log.WARNING, e);
                            if (monitor != null) {
                                monitor.error(e.getMessage());
                            }
                        }
                    }
                }
            } else {
                if (metadataOnly) {
                    if (currentFile.getLink() == null) {
                        Log.log("[SyncThread] " + "NOT Synchronizing, unlinked file found.", Log.INFO);
                        setStatus(messages[0]);
                    } else {
                        Log.log("Synchronizing metadata.", Log.INFO);
                        setStatus(metadataStatus[0]);
                        try {
                            // The first flag is false here, while the all-files branch passes
                            // true; this is the only difference between the two calls.
                            currentFile.synchronize(false, true);
                            Query.clearCaches();
                            setStatus(metadataStatus[1]);
                        } catch (SynchronizationException e) {
                            Log.error("Could not synchronize metadata for " + currentFile + "!", e);
                            if (monitor != null) {
                                monitor.error(e.getMessage());
                            }
                        } catch (IOException e) {
                            Log.error("Could not synchronize metadata for " + currentFile + "!", e);
                            if (monitor != null) {
                                monitor.error(e.getMessage());
                            }
                        }
                    }
                } else {
                    setStatus(allFilesStatus[0]);
                    Log.log("[ST] Synchronizing all files", Log.INFO);
                    try {
                        currentFile.synchronize(true, true);
                        Query.clearCaches();
                        setStatus(allFilesStatus[1]);
                    } catch (SynchronizationException e) {
                        Log.log("[SyncThread] " + "Could not synchronize " + currentFile + "!", Log.WARNING, e);
                        if (monitor != null) {
                            monitor.error(e.getMessage());
                        }
                    } catch (IOException e) {
                        Log.log("[SyncThread] " + "Could not synchronize " + currentFile + "!", Log.WARNING, e);
                        if (monitor != null) {
                            monitor.error(e.getMessage());
                        }
                    }
                }
                // Batches queued meanwhile are taken next.
                synchronized (queue) {
                    if (!queue.isEmpty()) {
                        currentFile = null;
                    }
                }
            }
            // When the queue is empty, the thread waits for startOrResume,
            // unless one came during the pass;
            // with batches still queued it loops at once and pops the next.
            queueEmpty = false;
            synchronized (queue) {
                queueEmpty = queue.isEmpty();
            }
            if (queueEmpty) {
                synchronized (this) {
                    try {
                        if (!resumed) {
                            wait();
                        }
                        // Cleared whether or not the thread waited, so one startOrResume call
                        // during a pass buys exactly one extra pass.
                        resumed = false;
                    } catch (InterruptedException e) {
                        // An interrupt only prints the trace; the loop goes on to the next pass.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * While a sync is in progress the status text is replaced by progress, for example "3 of 10"
     * after three of ten items; final texts are returned as they are.
     */
    public final String getStatus() {
        if (!isStatusMessage(status)) {
            return Progress.getCurrent() + " of " + Progress.getTotal();
        } else {
            return status;
        }
    }

    /**
     * DessyApi decides the category: sync messages go to monitor.error, final statuses to
     * monitor.warn with the elapsed time, for example "Files synchronized in 1500 ms." 1500 ms
     * after startOrResume, and anything else to monitor.info as progress.
     */
    private void setStatus(String s) {
        status = s;
        if (monitor != null) {
            if (DessyApi.isSyncMessage(s)) {
                monitor.error(s);
            } else if (DessyApi.isSyncStatus(s)) {
                monitor.warn(s + " in " + (System.currentTimeMillis() - lastTime) + " ms.");
            } else {
                monitor.info(Progress.getCurrent() + " of " + Progress.getTotal());
            }
        }
    }
}
