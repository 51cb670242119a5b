/*
 * Sends files and stored objects to IndexKeeper one at a time and keeps one running count across
 * both methods, so numbering continues from files to objects. When DessyConfig.verboseIndexing is
 * set, each call returns a status line of count, length and IndexKeeper's value; otherwise it
 * returns null, and IndexingThread logs only non-null messages.
 */
package fc.dessy.indexing;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;
import fc.util.midp.io.FileNotFoundException;

/**
 * FullIndexer is an indexer that spams the index very aggressively.
 */
public class FullIndexer extends BasicIndexer {
	private int count;
	
	public FullIndexer() {
		super();
		count = 0;
	}
	
	public final String indexFile(final SyxawFile f) {
		count++;
		// The -1 stays if the metadata lookup throws, so the file is still indexed and the line
		// shows "l=-1".
		long l = -1;
		try {	
			l = f.getMetadata().getLength();
		}
		catch(final FileNotFoundException fnfe) {
			/** Continue.  **/
			Log.logThrowable("Cannot index nonexistent file " + f, Log.WARNING, fnfe);
		}
		long timeTaken = 0;
		// The value from indexFileNow is what the status line prints before "msec."
		timeTaken += IndexKeeper.indexFileNow(f);
		
		if(DessyConfig.verboseIndexing) {
			final StringBuffer sb = new StringBuffer();
			sb.append(count);
			sb.append(" l=");
			sb.append(l);
			sb.append(" ");
			sb.append(timeTaken);
			sb.append(" msec.");
			// For example, the third call on a 512-byte file whose indexFileNow gives 7 returns "3
			// l=512 7 msec.".
			return sb.toString();
		}
		else {
			return null;
		}
	}

	public final String indexObject(final StoredObject o) {
		count++;
		long timeTaken = 0;
		timeTaken += IndexKeeper.indexObject(o);
		
		if(DessyConfig.verboseIndexing) {
			final StringBuffer sb = new StringBuffer();
			sb.append(count);
			sb.append(" l=");
			// Objects have no length here, so 0 is printed in its place.
			sb.append(0L);
			sb.append(" ");
			sb.append(timeTaken);
			sb.append(" msec.");
			return sb.toString();
		}

		return null;
	}
}
