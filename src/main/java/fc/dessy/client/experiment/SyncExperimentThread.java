package fc.dessy.client.experiment;

import fc.util.Stack;
import fc.util.log.Log;

/**
 * Walks the remote result tree depth first. The stack holds the index to restore at each parent
 * level.
 */
class SyncExperimentThread extends ExperimentThread {

    public SyncExperimentThread(GenericExperiment experiment) {
        super(experiment);
    }

    final void execute() {
        final Stack fileStack = new Stack();
        while (running) {
            final int howmany = location.getResultCount();
            // The trace strings are only built at level 3.
            if (Log.isLoggable(Log.DEBUG)) {
                Log.trace("howmany=" + howmany);
            }
            if (howmany > 0) {
                final boolean isFile = location.isInFileSection();
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.trace("isFile?" + isFile);
                }
                if (isFile) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.trace("sync file call");
                    }
                    // At a file entry the thread stops and waits for warn or error to notify it
                    // before it continues. It asks while holding its lock, so the notify of a
                    // quick sync cannot come before the wait.
                    synchronized (this) {
                        location.requestSync();

                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.trace("sync call done, waiting for update");
                        }
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.trace("update received, running gc");
                    }
                    Log.info(GenericExperiment.memoryReport());
                } else {
                    // Saves the current index before descending, so goUp can restore the position
                    // later.
                    fileStack.push(location.getIndex());
                    final boolean ok = location.openSelected();
                    if (!ok) {
                        // dead end?
                        Log.warning("Could not browse dir: (is file? " + location.isInFileSection() + ")");
                        // Ends the walk when a directory cannot be entered.
                        return;
                    }
                    continue;
                }
            }

            boolean next = location.selectNext();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.trace("next: " + next);
            }

            // While there is no next entry, climbs back up, restoring saved indexes. With an
            // empty stack the walk is complete.
            while (!next) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.trace("filestack empty?" + fileStack.isEmpty());
                }
                if (fileStack.isEmpty()) {
                    return;
                } else {
                    location.goUp();
                    location.setIndex(((Integer) fileStack.pop()).intValue());
                }

                next = location.selectNext();
            }
        }
    }

    public final void updateTraffic(long sent, long recv, long totalSent, long totalRecieved) {

    }
}
