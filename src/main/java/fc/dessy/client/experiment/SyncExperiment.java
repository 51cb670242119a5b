/*
 * A MIDlet for SyncExperimentThread whose cleanup, called from destroyApp, copies the syxaw log's
 * "sync" entries into the main log as one info message.
 */
package fc.dessy.client.experiment;

import fc.syxaw.util.Log;

public class SyncExperiment extends GenericExperiment {

    public SyncExperiment() {
        super("SyncExperiment");
    }

    protected final ExperimentThread createThread() {
        return new SyncExperimentThread(this);
    }

    final void cleanup() {
        final String category = "sync";
        // Log here is the syxaw log; the output goes to fc.util.log.Log, named in full below.
        final int count = Log.getEntryCount(category);
        final StringBuffer out = new StringBuffer();
        // Walks from the last index down, so with 3 entries the order is 2, 1, 0, one per line.
        for (int i = count - 1; i >= 0; i--) {
            out.append(Log.getEntry(category, i).toString() + "\n");
        }
        fc.util.log.Log.info(out.toString());
    }
}
