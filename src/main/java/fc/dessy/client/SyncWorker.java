/*
 * Runs location synchronisation on its own thread: each pass does a full refresh once a sync has
 * been requested, otherwise syncFiles, then waits on the worker's monitor until requestSync
 * notifies it.
 */
package fc.dessy.client;

import fc.dessy.client.location.SearchLocation;
import fc.util.log.Log;

public class SyncWorker extends Thread {
	private SearchLocation location;
	private boolean fullSync = false;
	private boolean started;

	public SyncWorker(SearchLocation location) {
		super();
		this.location = location;
		this.fullSync = false;
		this.started = false;
	}

	public final synchronized void requestSync() {
		this.fullSync = true;
		// The first request starts the thread; a later one waits for the worker's lock, which run
		// gives up only inside wait(), and then wakes it for another pass.
		if (! started) {
			started = true;
			start();
		} else notify();
	}

	public void run() {
		started = true;
		while (started) {
			synchronized (this) {
				if (fullSync)
					try {
						location.refresh();
					} catch(Throwable t) {
						Log.error("SyncThread: SyncFiles caught: " + t);
						t.printStackTrace();
					}
				else 
					try {
						location.syncFiles();
					} catch(Throwable t) {
						Log.error("SyncThread: SyncFiles caught: " + t);
						t.printStackTrace();
					}
				// In the same block, so that a request made during the sync is not missed.
				try {
					wait();
				} catch (InterruptedException t) {}
			}
		}

	}
}
