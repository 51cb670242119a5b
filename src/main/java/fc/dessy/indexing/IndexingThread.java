package fc.dessy.indexing;

import fc.dessy.DessyConfig;
import fc.dessy.api.DessyApi;
import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.StoredObject;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.HashSet;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Map;
import fc.util.midp.ds.Set;
import fc.util.midp.io.File;

import java.util.Date;

/**
 * This is the thread that takes care of indexing.
 */
public class IndexingThread extends Thread {

	/**
	 * run() drains each queue while holding that list's own monitor.
	 */
	private List pendingFiles = new ArrayList();
	private List pendingObjects = new ArrayList();
	
	/**
	 * When was the last time something got queued for indexing
	 */
	private long lastAddTime = 0;

	/**
	 * How often do we poll to see has the flushDelay passed since
	 * the last item has been added.
	 */
	private static long pollDelay = 1000L;
	
	private static long flushDelay = 10000L;
	
	/**
	 * While fewer items than this are pending, indexing is postponed
	 * until flushDelay has passed since the last addition.
	 */
	private static int minBatch = 50;
	/**
	 * Maximum number of pending files; adding more blocks until
	 * the pending ones have been indexed.
	 */
	private static int maxBatch = 100;

	private List listeners;
	private CrawlingThread crawler;
	
	/**
	 * A badly hacked feature to postpone flushing.
	 */
	private boolean flushScheduled;
	/** 
	 * Contains String (absolute paths) -> Long modification times.
	 */
	private Map modTimes;
	
	public IndexingThread() {
		super();
		crawler = null;
		listeners = null;
		flushScheduled = false;
		modTimes = new HashMap();
		
		this.listeners = new ArrayList();

		if(IndexKeeper.indexer == null) {
			Log.log("Indexer is null!!!!", Log.ERROR);
		}
	}

	/**
	 * Force file (re)index if necessary.
	 */
	private void syncFiles(final boolean firstTime) {
		if(ServerConfig.dataDir == null) {
			return;
		}
		// Only the top level of dataDir is listed, and names starting with a dot are skipped.
		final String[] srcFiles = ServerConfig.dataDir.list(new VisibleFileFilter(this));
		final Set sources = new HashSet();
		
		for(final String f : srcFiles) {
			final File f0 = new File(ServerConfig.dataDir, f);
			sources.add(f0.getAbsolutePath());
		}
		
		/**
		 * Those not in sources, but are present in modTimes, 
		 * must have been deleted. 
		 */
		final Set deleted = new HashSet();
		// Example: with modTimes {a,b} and sources {b,c}, deleted is {a}, modified is {b} and
		// added is {c}.
		deleted.addAll(modTimes.keySet());
		deleted.removeAll(sources);
		
		/**
		 * Files that had a mod time before; their recorded mod time
		 * is checked against the current one.
		 */
		final Set modified = new HashSet();
		modified.addAll(sources);
		modified.retainAll(modTimes.keySet());
		
		final Set added = new HashSet();
		added.addAll(sources);
		added.removeAll(modTimes.keySet());

		
		if(added.size() > 0) {
			final Iterator it = added.iterator();
			while(it.hasNext()) {
				final String fn = (String) it.next();
				final File f = new File(fn);
				modTimes.put(fn, Long.valueOf(f.lastModified()));
				// The first pass only records modification times; existing files are not
				// reindexed.
				if(!firstTime) {
					DessyApi.reindexFile(Syxaw.getFile(fn));
				}
			}
		}

		// On the first pass modTimes starts empty, so there are no deletions or modifications to
		// handle.
		if(firstTime) {
			return;
		}
		
		if(deleted.size() > 0) {
			final Iterator it = deleted.iterator();
			while(it.hasNext()) {
				final String fn = (String) it.next();
				final File f = new File(fn);
				modTimes.remove(fn);
				DessyApi.removeIndex(Syxaw.getFile(fn));
			}
		}

		if(modified.size() == 0) {
			return;
		}
		final Iterator it2 = modified.iterator();
		while(it2.hasNext()) {
			final String fn = (String) it2.next();
			final File f = new File(fn);
			Long mt;
			if((mt = (Long) modTimes.get(fn)) != null) {
				// A file is reindexed only when it has become newer; an older or equal time leaves
				// the entry unchanged.
				if(mt < f.lastModified()) {
					DessyApi.reindexFile(Syxaw.getFile(fn));
					modTimes.put(fn, Long.valueOf(f.lastModified()));
				}
			}
			else if(mt == null) {
				modTimes.put(fn, Long.valueOf(f.lastModified()));
				DessyApi.reindexFile(Syxaw.getFile(fn));
			}
		}
	} // syncFiles
	
	public void run() {

		StringBuffer msgs = new StringBuffer();
		
		if(DessyConfig.syncDataDir) {
			syncFiles(true);
		}

		while(true) {
			boolean indexed = false;
			synchronized(pendingFiles) {
				indexed |= indexPendingFiles();
			}
			synchronized(pendingObjects) {
				indexed |= indexPendingObjects();
			}
			
			if(indexed) {
				// The index is closed after every batch, and the crawler is released only when
				// something was indexed.
				IndexKeeper.close();
				DessyApi.updateLiveQueries();
				
				if(crawler != null) {
					crawler.release();
				}
				if(msgs.length() > 0) {
					Log.info(msgs.toString());
					msgs = new StringBuffer();
				}
			}
			if(!indexed) {
				final long currentTime = new Date().getTime();
				// A scheduled flush runs only once nothing has been added for flushDelay ms.
				if(flushScheduled && (currentTime > lastAddTime + flushDelay)) {
					Log.info("Flushing as per scheduled.");
					IndexKeeper.close();
					flushScheduled = false;
				}
			}
			synchronized(this) {
				try {wait(pollDelay);}
				catch(final InterruptedException ie) {}
			}
			if(DessyConfig.syncDataDir) {
				syncFiles(false);
			}
		} // while true
	} // run()

	
	/** 
	 * @return Whether any of the work needed to be done.
	 */
	private boolean indexPendingFiles() {
		int count = 0;
		if(pendingFiles != null && pendingFiles.size() > 0) {
			count = pendingFiles.size();
		}
		boolean flushed = false;
		if(pendingFiles != null && pendingFiles.size() > 0) {
			final long currentTime = new Date().getTime();
			// With fewer than minBatch items and an addition within flushDelay, indexing is
			// postponed.
			if(pendingFiles.size() < minBatch && 
			   (currentTime - lastAddTime < flushDelay)) {
				return false;
			}
			if(pendingFiles.size() == maxBatch) {
				adjustLimits(0);
			}
			
			Iterator it = pendingFiles.iterator();
			while(it.hasNext()) {
				flushed = true;
				final String msg = IndexKeeper.indexer.indexFile((SyxawFile)it.next());
				if(msg != null) {
					Log.info(msg);
				}
			}
			notifyListeners(count + " files indexed.");
			Log.info("Flushing after " + count + " files.");
			// The list is cleared only after every file has been handed over; an exception midway
			// leaves the whole batch queued.
			pendingFiles.clear();
		}
		return flushed;
	}

	/**
	 * @return Whether any of the work needed to be done.
	 */
	private boolean indexPendingObjects() {
		boolean flushed = false;
		if(pendingObjects != null && pendingObjects.size() > 0) {
			final long currentTime = new Date().getTime();
			if(pendingObjects.size() < minBatch && 
					(currentTime - lastAddTime < flushDelay)) {
				return false;
			}
			if(pendingObjects.size() == maxBatch) {
				adjustLimits(1);
			}

			Iterator it = pendingObjects.iterator();
			while(it.hasNext()) {
				flushed = true;
				final String msg = IndexKeeper.indexer.indexObject((StoredObject)it.next());
				if(msg != null) {
					Log.info(msg);
				}
			}
			// The size is read before clear(), so the message reports the batch size.
			notifyListeners(pendingObjects.size() + " objects indexed.");
			pendingObjects.clear();
		}
		return flushed;
	}


	public final void scheduleFlush() {
		flushScheduled = true;
	}
	
	/**
	 * Duplicates are dropped. A full queue makes the caller wait in flushDelay steps until run()
	 * has drained it.
	 */
	public final synchronized void addFile(final SyxawFile f) {
		if(pendingFiles.contains(f)) {
			/** It's already there, I don't wanna touch.  **/
			return;
		}
		if(pendingFiles.size() >= maxBatch) {
			adjustLimits(11);
		}
		while(pendingFiles.size() >= maxBatch) {
			try {wait(flushDelay);}
			catch(final InterruptedException ie) {}
		}
		synchronized(pendingFiles) { pendingFiles.add(f); }
		// Each addition restarts the quiet period measured against flushDelay.
		lastAddTime = new Date().getTime();
	}

    public final synchronized void setCrawler(final CrawlingThread c) {
            crawler = c;
    }
    
    
    private void notifyListeners(final String message) {
		final Iterator it = listeners.iterator();
		while (it.hasNext()) {
			it.next();
		}
    }
    
	/**
	 * @param event the event that triggered the adjustment
	 */
	private static void adjustLimits(final int event) {
		final StringBuffer msgs = new StringBuffer();
		// Events 0 and 1 (a full batch) shorten flushDelay by 10%. Events 9 and 10 lengthen it by
		// 10%; a postponed small batch sends none, so its wait cannot outgrow the time passed. Other
		// events only recheck the batch bounds.
		switch(event) {
		case 0:
		case 1:
			if(flushDelay > 1) {
				// flushDelay is a long, so the product is truncated: 10000 becomes 9000, and 5
				// becomes 4. Shrinking stops once it reaches 1.
				flushDelay *= 0.9;
			}
			break;
		case 9:
		case 10:
			// Ten such events take 10000 ms to about 25937 ms.
			flushDelay *= 1.1;
			break;
		default:
			break;
		}
		
		if(maxBatch < 1) {
			maxBatch = 1;
		}
		// This keeps minBatch at or below maxBatch. For example, maxBatch 30 with minBatch 50
		// gives 15, and maxBatch 1 gives 0, which is raised to 1.
		if(maxBatch < minBatch) {
			minBatch = maxBatch / 2;
			if(minBatch < 1) {
				minBatch = maxBatch;
			}
		}
		if(msgs.length() > 0) {
			Log.log(msgs.toString(), Log.INFO);
		}
	}
}
