package fc.dessy.indexing;

import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;

/**
 * An indexer indexes objects. What is an object and what does
 * it mean to index one are left unspecified. The same goes for
 * the index.
 */
public interface Indexer {

	/**
	 * Causes an index for a file to be built.
	 * @param file A file to index.
	 * @return A status message, or null.
	 */
	public String indexFile(SyxawFile file);
	
	/**
	 * This indexes a stored object and returns a status message to log, or null.
	 */
	public String indexObject(StoredObject so);
}
