/*
 * Sends files and stored objects to IndexKeeper and, unlike FullIndexer, returns a status line on
 * every successful call, whatever the verbose setting. The constructors only log the seed and the
 * two limits they are given. The no-argument constructor uses the current time in milliseconds as
 * the seed.
 */
package fc.dessy.indexing;

import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;
import fc.util.midp.io.FileNotFoundException;

import java.util.Date;
import java.util.Random;

/**
 * ProbabilisticIndexer is a server performance gauge that might 
 * or might not be useful.
 */
public class ProbabilisticIndexer extends BasicIndexer {

	/**
	 * Shared by both methods, so object and file calls are numbered in one sequence.
	 */
	private int count;

	public ProbabilisticIndexer() {
		this(new Date().getTime(), 20000, 805152);
	}

	public ProbabilisticIndexer(long seed, int maxseek, int l) {
		count = 0;
		new Random(seed);
		
		Log.log("Probabilistic Indexer initialized with seed=" + seed + ", maxfiles=" + maxseek + ", ensurefilesofsize=" + l, Log.INFO);
	}

	public final String indexFile(final SyxawFile f) {
		double l = 0;
		try {
			// Held as a double, so the length prints with a decimal part, e.g. "4 l=1024.0 12
			// msec.".
			l = f.getMetadata().getLength();
		}
		catch(final FileNotFoundException fnfe) {
			Log.logThrowable("File not found: " + f, Log.ERROR, fnfe);
			// Returns before count is incremented and before IndexKeeper is called, so a missing
			// file neither gets a number nor is indexed.
			return null;
		}
		count++;
		final StringBuffer sb = new StringBuffer();
		sb.append(count);
		sb.append(" l=");
		sb.append(l);
		sb.append(" ");
		sb.append(IndexKeeper.indexFileNow(f));
		sb.append(" msec.");
		return sb.toString();
	}

	public final String indexObject(final StoredObject r) {
		count++;
		final StringBuffer sb = new StringBuffer();
		sb.append(count);
		sb.append(" l=");
		// Objects have no length, so 0.0 is printed in its place.
		sb.append(0.0);
		sb.append(" ");
		sb.append(IndexKeeper.indexObject(r));
		sb.append(" msec.");
		return sb.toString();
	}
}
