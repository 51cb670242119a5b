package fc.dessy;

import fc.dessy.api.IndexKeeper;
import fc.dessy.api.LiveQueryServer;
import fc.dessy.api.SecureRemoteApi;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;

/**
 * The Dessy server, started by the Launcher once it has read the config file. It brings up the
 * storage, starts the index (and the crawler if fc.dessy.indexing.crawl is set) and serves the
 * remote API (port 8889) and the live queries (port 8890), each on its own thread.
 */
public class DessyMain {

    public DessyMain() {
        // The first file asked of Syxaw brings up the provider named by syxaw.storageprovider.
        Log.log("Dessy storage at " + Syxaw.getFile(ServerConfig.ROOT_FOLDER), Log.INFO);
        IndexKeeper.initialize(false);
        new Thread(new SecureRemoteApi(8889)).start();
        new Thread(new LiveQueryServer(8890)).start();
    }
}
