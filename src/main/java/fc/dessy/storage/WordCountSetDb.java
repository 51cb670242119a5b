package fc.dessy.storage;

import fc.dessy.DessyConfig;
import fc.syxaw.util.Cache;
import fc.syxaw.util.LruCache;
import fc.syxaw.util.Util;
import fc.util.bytedb.ByteDb;
import fc.util.log.Log;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Iterator;
import fc.util.midp.io.File;

import java.util.Enumeration;

/**
 * Stores WordCountSets by key in a ByteDb, optionally keeping pending
 * writes in memory and caching read sets.
 */
public class WordCountSetDb {

	/**
	 * The database keeping the list of items.
	 */
	private ByteDb db;

	/**
	 * Maximum total size of the sets kept in memoryMap before flushing
	 */
	private static final int maxTotal = DessyConfig.CACHE_SIZE;

	/**
	 * Total size of the sets currently kept in memoryMap
	 */
	private int currentTotal = 0;

	/**
	 * Lazy writing of word wcs vectors to db
	 */
	private HashMap memoryMap;

	/**
	 * Gets saved into cache to indicate null (there's no key in db)
	 */
	private static final Object nullMarker = new Object();
	
	/**
	 * The cache to avoid reading/deserializing too much from db
	 */
	private Cache cache = null;

	/**
	 * whether the wcs should be born & stored as pure id-sets
	 */
	private boolean unweighted=false;	
	
	/**
	 * useCache turns on both the pending-write map and the LRU cache. Without it, every put writes
	 * to the db at once and every get reads from it.
	 */
	public WordCountSetDb(final File dbFile, boolean useCache, final boolean unweighted) {
		if (useCache) {
			memoryMap = new HashMap();
			cache = new LruCache(DessyConfig.CACHE_SIZE);
			currentTotal = 0;
		}
			this.unweighted = unweighted;
		try {
			ByteDb factory = 
				(ByteDb)Class.forName(DessyConfig.BYTEDB_CLASS).newInstance();
			db = factory;
			// The reflectively created instance only serves to call open; the returned database
			// replaces it. If creation fails, db stays null.
			db = factory.open(dbFile, useCache);
		} catch (java.lang.InstantiationException ie) {
			ie.printStackTrace();
			Log.error("Could not instantiate " + DessyConfig.BYTEDB_CLASS + ": " + ie);
		} catch (java.lang.IllegalAccessException ie2) {
			ie2.printStackTrace();
			Log.error("Could not instantiate " + DessyConfig.BYTEDB_CLASS + ": " + ie2);
		} catch (java.lang.ClassNotFoundException ie3) {
			ie3.printStackTrace();
			Log.error("Could not instantiate " + DessyConfig.BYTEDB_CLASS + ": " + ie3);
		}
	}

	/**
	 * Get document vector (WordCountSet from db)
	 */
	public final synchronized WordCountSet get(final String documentName) {
	  if (Util.isNullOrEmpty(documentName)) return null;
		// A cache miss returns null, while nullMarker records a name known to be absent, so that
		// lookup also skips the db.
		if (cache != null && DessyConfig.CACHE_SIZE > 0) {
			Object cacheView = cache.get(documentName);
			if (cacheView != null) {
				if (cacheView != nullMarker)
					return (WordCountSet)cacheView;
				else
					return null;
			}
		}
		WordCountSet set = null;

		// A pending set takes precedence, because the db copy may not include it yet.
		if (memoryMap != null && memoryMap.containsKey(documentName)) {
			// we have that vector available in our 'dirty objs' map
			set = (WordCountSet)memoryMap.get(documentName);
		} else {
			// else read from db
			set = WordCountSet.deserialize(db.get(documentName.getBytes()));
		}
		if (cache != null && DessyConfig.CACHE_SIZE > 0)
			cache.put(documentName, (set != null ? set : nullMarker));
		return set;
	}

	/**
	 * Put document vector (WordCountSet into db)
	 */
	public final synchronized void put(final String documentName, final WordCountSet docVector) {
		// currentTotal counts pairs across pending sets, not bytes. Example: with a limit of 100
		// and 90 pending, a new 20-pair set triggers a flush and currentTotal becomes 20.
		if (memoryMap != null) {
			// deal with caching
			int newSize = docVector.size();
			
			if (memoryMap.containsKey(documentName)) {
				// deal 'dirty' flags etc
				int oldSize = ((WordCountSet)memoryMap.get(documentName)).size();
				if (currentTotal + (newSize-oldSize) <= maxTotal) {
					// it fits into the 'dirty map'
					currentTotal += newSize-oldSize;
					memoryMap.put(documentName, docVector);
				} else {
					// else, flush the map to disk, in same operation
					// add this new document to it.
					flush();
					// A set larger than maxTotal is still kept pending on its own; the next put
					// flushes it.
					memoryMap.put(documentName, docVector);
					currentTotal = newSize;
				}
			} else {
				// deal number & caching
				if (currentTotal + newSize <= maxTotal) {
					// it fits into the 'dirty map'
					currentTotal += newSize;
					memoryMap.put(documentName, docVector);
				} else {
					// else, flush the map to disk, in same operation
					// add this new document to it.
					flush();
					memoryMap.put(documentName, docVector);
					currentTotal = newSize;
				}
			}			
		} else {
			store(documentName, docVector);
		}
		if (cache != null && DessyConfig.CACHE_SIZE > 0)
			cache.put(documentName, docVector);
	}
	
	public final synchronized void remove(final String key) {
		if (memoryMap != null && memoryMap.containsKey(key)) {
			// remove modification flags
			int oldSize = ((WordCountSet)memoryMap.get(key)).size();
			currentTotal -= oldSize;
			memoryMap.remove(key);
		}
		// The db entry is deleted even when the set was only pending. The cache then records the
		// name as absent.
		db.delete(key.getBytes());
		if (cache != null && DessyConfig.CACHE_SIZE > 0)
			cache.put(key, nullMarker);
	}	
	
	/**
	 * Forces any pending data to be written (the 'dirty'
	 * cached items not yet written to db).
	 */
	public final synchronized void flush() {
		// save & reset all our dirty objects
		if (memoryMap == null) return;
		
		Iterator iter = memoryMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			WordCountSet wcs = (WordCountSet)memoryMap.get(key);
			store(key, wcs);
		}
		// The map is cleared only after the loop, so the key iterator is not disturbed while
		// storing.
		memoryMap.clear();
		currentTotal = 0;
	}
	
	private void store(String documentName, final WordCountSet docVector) {
	  // The db's flag overrides the set's own flag, and this changes the caller's object.
	  docVector.setUnweighted(unweighted);
	  // with IntDbIndex, oversized pairs are skipped
	  if (DessyConfig.INDEX_CLASS.equals("fc.dessy.index.IntDbIndex")) {
      byte[] tmp = WordCountSet.serialize(docVector);
      // An oversized set is neither written nor checked, and the caller is not told.
      if (tmp.length > 1008 - documentName.getBytes().length) {
        Log.warning("Ignoring oversized Sdbm pair: " + 
            documentName + ", " + tmp.length);
        return;
      }
      db.put(documentName, tmp);
	  } else {
  		db.put(documentName, 
  				WordCountSet.serialize(docVector));
	  }
		// verify the stored data
		WordCountSet s2 = WordCountSet.deserialize(
				db.get(documentName.getBytes()));
		if (!s2.equals(docVector)) {
			Log.error("Serialized wcs differs from deserialized!");
		}
	}
	
	/**
	 * Only keys already in the db are listed; sets still pending in memoryMap do not appear until
	 * flushed.
	 */
	public final Iterator keys() {
		final Enumeration e = db.keys();
		return new Iterator() {
			public boolean hasNext() {
				return e.hasMoreElements();
			}

			public Object next() {
				return e.nextElement();
			}

			public void remove() {
				throw new UnsupportedOperationException();	
			}
		};
	}
}
