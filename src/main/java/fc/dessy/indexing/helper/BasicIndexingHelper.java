package fc.dessy.indexing.helper;

import fc.dessy.mds.StoredObject;
import fc.syxaw.api.Metadata;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.log.Log;
import fc.util.midp.io.File;
import fc.util.midp.io.FileInputStream;
import fc.util.midp.io.FileNotFoundException;

import java.io.InputStream;

/**
 * Each instance registers itself with HelperRegistry when constructed, so creating a helper is
 * enough to offer it for the MIME types it returns.
 */
public abstract class BasicIndexingHelper implements IndexingHelper {
	private SyxawFile syxawFile = null;

	private File file = null;

	private StoredObject storedObject = null;

	protected Object source = null;

	/**
	 * While state is above 1, nextTerm in the subclasses returns null. Each nextTerm call sets it
	 * to 1, and the setters put it back to 0.
	 */
	int state = 0;

	protected BasicIndexingHelper() {
		HelperRegistry.register(this, getMimeTypes());
	}

	/*
	 * (non-Javadoc)
	 * @see fc.dessy.indexing.helper.IndexingHelper#setSyxawFile(fc.syxaw.hierfs.SyxawFile)
	 */
	public void setSyxawFile(SyxawFile syxawFile) {
		this.syxawFile = syxawFile;
		// source always refers to the object passed to the latest setter. The accessors below pick
		// the matching field by identity comparison.
		this.source = this.syxawFile;
		this.state = 0;
	}

	/*
	 * (non-Javadoc)
	 * @see fc.dessy.indexing.helper.IndexingHelper#setStoredObject(fc.dessy.mds.StoredObject)
	 */
	public void setStoredObject(StoredObject storedObject) {
		this.storedObject = storedObject;
		this.source = this.storedObject;
		this.state = 0;
	}

	/**
	 * Returns an input stream that reads from the current source object.
	 *  
	 * @return an <code>InputStream</code> or <code>null</code>
	 */
	public final InputStream openStream() {
		try {
			if (source == syxawFile) {
				return syxawFile.getInputStream();
			} else if (source == file) {
				return new FileInputStream(file);
			} else if (source == storedObject) {
				return storedObject.openStream();
			}
			return null;
		} catch (FileNotFoundException e) {
			// A missing file is logged and reported as a null stream, not thrown.
			Log.log("Could not read " + source, Log.ERROR, e);
			return null;
		}
	}

	/**
	 * Returns the name of the current source object.
	 * 
	 * @return a <code>String</code> or <code>null</code>
	 */
	public final String getName() {
		if (source == syxawFile) {
			return syxawFile.getName();
		} else if (source == file) {
			return file.getName();
		} else if (source == storedObject) {
			return storedObject.getName();
		} else {
			return null;
		}
	}

	/**
	 * Returns the modification time: the metadata mod time for a SyxawFile,
	 * lastModified for a file, 0 for a stored object, and -1 when metadata is unavailable or
	 * nothing matches.
	 */
	public final long getModTime() {
		if (source == syxawFile) {
			Metadata metadata = null;
			try {
				metadata = syxawFile.getMetadata();
			} catch (FileNotFoundException e) {
				Log.log("Could not find file: " + syxawFile, Log.ERROR, e);
			}
			if (metadata != null) {
				return metadata.getModTime();
			} else {
				return -1;
			}
		} else if (source == file) {
			return file.lastModified();
		} else if (source == storedObject) {
			return 0;
		} else {
			return -1;
		}
	}
}
