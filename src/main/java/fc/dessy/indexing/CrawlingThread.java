package fc.dessy.indexing;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.MetadataSourceProvider;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;

import java.util.Date;

/**
 * This is a long-running process that (re)visits file 
 * trees in search of objects to index.
 */
public class CrawlingThread extends Thread {

	/**
	 * How long to wait between file system crawls.
	 * -1 means crawl once.
	 */
	private long interval = -1;
	

	/**
	 * The thread yields until something else sets the value to false.
	 * (Uses a kind of "polling" paradigm, but this is mostly to avoid 
	 * concurrency madness. Something may call notify() anytime they please.) 
	 */
	private boolean waiting;

    private List listeners;

	/**
	 * Used to keep track of our status.
	 */
	private boolean running;
	private IndexingThread it;
	
	/**
	 * The interval is taken from the Dessy configuration. If it is -1,
	 * the crawler does just a single run and then quits. 
	 */
	public CrawlingThread(final SyxawFile p, final IndexingThread it) {
		running = false;
		waiting = true;
		listeners = null;
		this.it = it;
		// This registers the crawler so the indexing thread can call release() after each batch it
		// indexes.
		it.setCrawler(this);
		
		this.listeners = new ArrayList();
		this.interval = DessyConfig.crawlInterval;
		MetadataSourceProvider.addSource(p);
	}
	
	/**
	 * This holds the object's monitor for the whole run; wait() gives it up while paused.
	 */
	public synchronized void run() {
		running = true;
		
		while(running) {
			waiting = true;
			final long crawlStartTime = new Date().getTime();

			MetadataSourceProvider.refreshAll();

			Log.log("Crawling complete.", Log.INFO);
			
			// Only an interval of -1 or lower takes the single-run branch; any other value repeats
			// the crawl.
			if(interval > -1) {
				// wait until the indexing thread releases us
				waiting = true;
				// This polls once a second instead of relying on notify, because release() only
				// clears the flag.
				while(waiting) {
					try {wait(1000);} catch (final InterruptedException ie) {}
				}
				
				notifyListeners();
				
				try {
					// An interval of 0 would make wait() block until something calls notify.
					wait(interval);
				} catch(final InterruptedException ie) {}
			}
			else {
				// wait until the indexing thread releases us
				waiting = true;
				while(waiting) {
					try {wait(1000);} catch (final InterruptedException ie) {}
				}
				
				// In single-run mode the index is flushed and the whole crawl is timed before the
				// thread ends.
				IndexKeeper.flush();
				final long crawlEndTime = new Date().getTime();
				Log.log("Indexing  took " + (crawlEndTime - crawlStartTime) + " milliseconds.", Log.INFO);
				notifyListeners();
				return;
			}
		}
	}
	
	/**
	 * Called by IndexingThread.
	 */
	public final void release() {
		if(waiting) {
			waiting = false;
		}
	}

	
	private void notifyListeners() {
		final Iterator it = listeners.iterator();
		while (it.hasNext()) {
			it.next();
		}
	}
}
