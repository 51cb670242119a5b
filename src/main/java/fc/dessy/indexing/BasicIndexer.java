package fc.dessy.indexing;

import fc.syxaw.hierfs.SyxawFile;

/**
 * A do-nothing indexer. Good base to start implementing the indexer
 * interface.
 */
abstract class BasicIndexer implements Indexer {

	/**
	 * A do-nothing method.
	 * @return Always null.
	 */
	public String indexFile(final SyxawFile f) {
		// Only indexObject is left abstract, so every concrete subclass must supply it.
		return null;
	}
}
