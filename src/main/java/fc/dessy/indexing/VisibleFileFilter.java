package fc.dessy.indexing;

import fc.util.midp.io.FilenameFilter;

class VisibleFileFilter implements FilenameFilter {
	VisibleFileFilter(final IndexingThread thread) {
	}

	public final boolean accept(final String name) {
		/**
		 * is this dot a hidden file or an extension?
		 */
		if(name.startsWith(".")) {
			// Every name starting with a dot is rejected, including "." and "..".
			return false;
		}
		return true;
	}
}
