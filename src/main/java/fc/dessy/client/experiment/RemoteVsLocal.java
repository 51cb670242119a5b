package fc.dessy.client.experiment;

import fc.dessy.DessyConfig;
import fc.dessy.api.DessyApi;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

/**
 * Times one sync, from its request until it reports back, between two timestamp log lines.
 * location was set by warn before start.
 */
class RemoteVsLocal extends ExperimentThread {

    public RemoteVsLocal(GenericExperiment experiment) {
        super(experiment);
    }

    final void execute() {

        if (DessyConfig.USE_REMOTE) {
            // Switched on before the sync when remote is used.
            DessyConfig.REMOTE_INDEXING = true;
        }

        logTime();
        synchronized (this) {
            location.syncFiles();
            try {
                // Blocks until warn or error calls notifyAll, once the sync reports back.
                wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }
        logTime();

        if (DessyConfig.USE_REMOTE) {
            // Remote mode then reindexes the whole root.
            DessyApi.reindexFile(Syxaw.getFile(ServerConfig.ROOT));
        }
    }

    private static void logTime() {
        Log.info(System.currentTimeMillis());
    }

    public final void updateTraffic(long sent, long recv, long totalSent, long totalRecieved) {
    }
}
