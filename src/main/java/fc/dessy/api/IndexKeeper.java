package fc.dessy.api;

import fc.dessy.DessyConfig;
import fc.dessy.index.Index;
import fc.dessy.indexing.CrawlingThread;
import fc.dessy.indexing.FullIndexer;
import fc.dessy.indexing.Indexer;
import fc.dessy.indexing.IndexingThread;
import fc.dessy.indexing.ProbabilisticIndexer;
import fc.dessy.lang.Stemmer;
import fc.dessy.mds.StoredObject;
import fc.dessy.querying.Query;
import fc.dessy.querying.QueryPlugins;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.util.Util;
import fc.util.log.Log;
import fc.util.midp.LinkedList;
import fc.util.midp.ds.HashSet;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.Set;
import fc.util.midp.ds.bloom.BloomFilter;

/**
 * This class provides global access to index primitives and keeps the
 * index. It also deals with the indexing thread and
 * provides a point of entry to add files to the indexing queue.
 */
public class IndexKeeper {

	/**
	 * Stays null until initialize creates it, and stays null if the configured class cannot be
	 * created; lookups then find nothing.
	 */
	private static Index index = null;

	/**
	 * The thread that indexes files one at a time into the indexing structure.
	 */
	private static IndexingThread indexingThread = null;

	/**
	 * The thread that crawls the local file hierarchy looking for files to index.
	 */
	private static CrawlingThread crawlingThread = null;

	/**
	 * The indexer used to index files.
	 */
	public static Indexer indexer = null;

	private IndexKeeper() {}

	/**
	 * Initializes all needed classes, and initiates crawling and indexing threads.
	 * The index class to use is read from DessyConfig.
	 */
	public static void initialize(boolean crawl) {

		// The index is created only once, but every call to initialize builds a new indexer and
		// starts new indexing and crawling threads.
		if (index == null) {
			if(DessyConfig.indexClassName == null) {
				Log.log("Index type was not given or not recognized. Please set the system property fc.dessy.index to a class implementing fc.dessy.index.Index.",Log.ERROR);
				// Returning here means no indexer and no threads are started.
				return;
			}
			try {
				// The configured class needs an accessible no-argument constructor and must
				// implement Index.
				index = (Index)Class.forName(DessyConfig.indexClassName).newInstance();
			} catch (InstantiationException e) {
				// On any of these failures index stays null, and as above no indexer and no
				// threads are started.
				Log.log("Unable to create specified Index: "+DessyConfig.indexClassName,Log.ERROR,e);
			} catch (IllegalAccessException e) {
				Log.log("Unable to create specified Index: "+DessyConfig.indexClassName,Log.ERROR,e);
			} catch (ClassNotFoundException e) {
				Log.log("Unable to create specified Index: "+DessyConfig.indexClassName,Log.ERROR,e);
			}
			if (index == null)
				return;
		}

		// parameters are given as "num1:num2:num3"
		String prms = DessyConfig.probabilisticParams;
		if(prms!=null) {
			// Example: "100:4:3" gives prm1=4 and prm2=6, so the parts are "100", "4" and "3".
			int prm1=prms.indexOf(':')+1;
			int prm2=prms.lastIndexOf(':')+1;
			// The first number must be non-empty and there must be two distinct colons. Otherwise
			// the default ProbabilisticIndexer is used. A non-numeric part throws
			// NumberFormatException, which is not caught here.
			if(prm1>1 && prm2>prm1) {
				long num1 = Long.parseLong(prms.substring(0,prm1-1));
				int num2 = Integer.parseInt(prms.substring(prm1,prm2-1));
				int num3 = Integer.parseInt(prms.substring(prm2));
				indexer = new ProbabilisticIndexer(num1,num2,num3);
			}
			else
				indexer = new ProbabilisticIndexer();
		}
		else
			indexer = new FullIndexer();

		indexingThread = new IndexingThread();
		indexingThread.start();

		if(crawl || DessyConfig.crawlEnabled) {
			// The crawler hands files to the indexing thread, so that thread must be created
			// before the crawler. Crawling starts at ServerConfig.rootFolder.
			crawlingThread = new CrawlingThread(Syxaw.getFile(ServerConfig.rootFolder), indexingThread);
			crawlingThread.start();
		}
		else
			Log.log("Not crawling, fc.dessy.indexing.crawl not set to true.", Log.INFO);
	}

	/**
	 * Adds a file to the indexing queue.
	 */
	public static void indexFile(SyxawFile indexingFile) {
		// Requires initialize to have run, since indexingThread is null until then.
		indexingThread.addFile(indexingFile);
	}

	/**
	 * Adds a word under the namespace and word given: namespace:word
	 * @param namespace Namespace for the word to be added. Cannot be empty or null.
	 * @param word The word to be indexed. Cannot be empty or null.
	 * @param file The file to which the word is related to.
	 */
	public static void indexFileUnder(String namespace, String word, SyxawFile file) {
		// An empty or null namespace or word is silently ignored.
		if (Util.isEmpty(namespace) || Util.isEmpty(word)) return;

		// Words in stemmable namespaces are stored in stemmed form only.
		if (VirtualDir.isStemmable(namespace)) {
			word = Stemmer.stem(word);
			index.addEntry(namespace, word, file);
		}
		else {
			index.addEntry(namespace, word, file);
		}
		// Cached query results are dropped after every change so they reflect the new entry.
		Query.clearCaches();
	}

	/**
	 * Indexes the words of the list under the section names that precede them.
	 * The first element of the list must be a section name ending in ':'.
	 * @param list Section names and words to index.
	 * @param reference File to which the words are referring to.
	 */
	public static void indexList(LinkedList list, SyxawFile reference) {
		if (list==null || list.size() == 0)
			return;

		// Collects one section's words. Stemming happens before insertion, so words sharing a stem
		// collapse into one entry.
		HashSet words = new HashSet();

		Iterator li = list.iterator();
		String nxt=null, prev=null;
		if (li.hasNext()) nxt = (String)li.next();
		// If the first element is not a section name, the whole list is ignored.
		if(Util.isEmpty(nxt) || !nxt.endsWith(":")) return;
		// Each pass handles one section. Example: ["author:", "a", "b", "title:", "x"] indexes {a,
		// b} under "author:" here and {x} under "title:" after the loop. Two section names in a
		// row call addWords with an empty set.
		nextSet:for(;;) {
			prev = nxt;
			while(li.hasNext()) {
				nxt = (String)li.next();
				if (Util.isEmpty(nxt))
					continue;
				if(!nxt.endsWith(":")) {
					//add all the words to a hashset to avoid duplicates
					if (VirtualDir.isStemmable(prev))
						nxt = Stemmer.stem(nxt);
					words.add(nxt);
				}
				else {
					//index all the words under $previous-section: and begin reading a new set in $nxt
					index.addWords(prev,words,reference);
					// The same set is reused for the next section.
					words.clear();
					//continue to reach nextSet
					continue nextSet;
				}
			}
			break;
		}

		// The last section has no following name to trigger it, so it is written here unless it is
		// empty.
		if (words.size() > 0)
			index.addWords(prev,words,reference);

		indexingThread.scheduleFlush();
		Query.clearCaches();
	}

	public static long indexFileNow(SyxawFile reference) {
		return index.indexFile(reference);
	}

	/**
	 * Indexes the given object.
	 */
	public static long indexObject(StoredObject obj) {
		return index.indexObject(obj);
	}

	/**
	 * Removes a file from the index.
	 */
	public static long removeFile(SyxawFile file) {
		return index.removeFile(file);
	}

	public static void flush() {
		indexingThread.scheduleFlush();
	}

	public static void close() {
		if(index==null)
			return;
		index.clear();
	}

	/*
	 * Queries on the index; for a query language, use the Query functions.
	 */
	public static Set getAllWords() {
		if (index == null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return null;
		}
		return index.getIndexNames2();
	}

	public static Set lookupWords(String word) {
		if (index == null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return null;
		}

		return index.getEntries2(word);
	}

	public static WordCountSet queryWordCounts(String namespaceword) {
		if (index==null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return null;
		}

		// The query string passes through QueryPlugins before reaching the index.
		return index.query(QueryPlugins.applyPlugin(namespaceword));
	}

	public static Set lookupUidWords(UID uid, String section) {
		if (index==null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return null;
		}

		// Null input gives null, not an empty set.
		if (uid==null || section==null) {
			return null;
		}

		return index.getWordsOf(uid,section);
	}

	public static int getOccurrences(long uidHash, String wordName) {
		if (index == null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return 0;
		}
		// A hash of -1 means no file and counts as zero.
		if (uidHash==-1 || wordName==null) {
			return 0;
		}
		return index.countFiles(uidHash, wordName);
	}

	public static double getScore(String word) {
		if (index==null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return 0.0D;
		}

		if (word==null)
			return 0.0D;

		return index.getAverageWordCount();
	}

	public static int getFrequency(long uidHash, String section) {
		if(index==null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return 0;
		}

		if(uidHash==-1 || section==null)
			return 0;

		return index.getFrequency(uidHash,QueryPlugins.applyPlugin(section));
	}

	public static long getWordCount() {
		if (index==null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return 0;
		}
		return index.lastDnum();
	}

	public static long getIndexSize() {
		if (index==null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return 0;
		}
		return index.getTotalFiles();
	}

	public static BloomFilter getBloomFilter() {
		if (index==null) {
			Log.log("Handler is null!!!!",Log.ERROR);
			return null;
		}
		return index.getBloomFilter();
	}
}
