package fc.util.midp.io;

import fc.util.Pair;
import fc.util.log.Log;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class File {

	public static final String SEPARATOR;
	private static Map streams;

	static {
		SEPARATOR = System.getProperty("file.separator");
		streams = new HashMap();
		String version = null;
		if ((version = System
				.getProperty("microedition.io.file.FileConnection.version")) == null) {
			// Loading continues anyway; opening a connection later fails and is only logged.
			Log.error("File Connection unavailable, cannot create files!");
		}

		if (Log.isLoggable(Log.DEBUG)) {
			Log.log("File Connection version: " + version, Log.DEBUG);
		}

		rootUri = new StringBuffer().append("file:").append(SEPARATOR)
				.append(SEPARATOR).append(SEPARATOR).toString();
	}

	public static final String separator = SEPARATOR;

	private static String rootUri;

	/**
	 * Deletes a file, and all its child enteries
	 * 
	 * @param file
	 *            File object to be deleted
	 */
	public static void deleteRecursively(File file) {
		// Children are removed before the directory itself, because a non-empty directory cannot
		// be deleted.
		if (file.isDirectory()) {
			File[] enteries = file.listFiles();
			for (int k = 0, j = enteries.length; k < j; k++) {
				File f = enteries[k];
				if (f.isDirectory()) {
					deleteRecursively(f);
				} else {
					f.delete();
				}
				close(f);
			}
		}
		file.delete();
	}

	/**
	 * Creates a {@link File} from a path
	 * 
	 * @param path
	 * @return File
	 */
	public static File fromPath(String path) {
		// Returns null when no root contains the whole path.
		String flatPath = resolvePath(path);
		if (flatPath != null) {
			return new File(flatPath);
		}
		return null;
	}

	private static String resolvePath(String unresolved) {
		// the FileConnection class will not handle path that don't contain a
		// root folder
		// so try to get the root folder by parsing all the root
		// folders and files until you find the path match (like an abstract
		// tree parser)
		if (unresolved == null || unresolved.length() == 0) {
			return null;
		}
		String segment;
		String rest;
		int i;

		// strip any preceding SEPARATOR before parsing
		i = 0;
		// Only '/' is stripped here, not SEPARATOR.
		while (unresolved.charAt(i) == '/') {
			i++;
		}
		if (i > 0) {
			unresolved = unresolved.substring(i);
		}

		segment = unresolved;
		rest = "";
		// For example, "a/b/c" gives segment "a" and rest "b/c".
		if ((i = unresolved.indexOf('/')) > 0) {
			segment = unresolved.substring(0, i);
			rest = unresolved.substring(i + 1);
		}

		String next = null;
		final String firstSegment = segment, firstRest = rest;
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements()) {
			next = (String) roots.nextElement();
			// Only roots of at most three characters are searched, such as "E:/".
			if (next.length() <= 3) {
				// each root is walked from the path's first segment
				segment = firstSegment;
				rest = firstRest;
				File currentNode = new File(next);
				boolean flg = true;
				// Descends one level for each matching entry. The walk ends at the first level
				// without a match, and the next root is then tried.
				while (flg) {
					flg = false;
					String[] contents;
					if ((contents = currentNode.list(null)) != null
							&& contents.length != 0) {
						for (int j = 0; j < contents.length; ++j) {
							String subPath = contents[j];

							// directory entries end with the separator; strip it
							if (subPath.endsWith(SEPARATOR)) {
								subPath = subPath.substring(0, subPath.length() - 1);
							}
							if (subPath.equals(segment)) {
								if ((i = rest.indexOf('/')) >= 0) {
									segment = rest.substring(0, i);
									rest = rest.substring(i + 1);
								} else {
									if (rest.length() > 0) {
										segment = rest;
										rest = "";
									} else {
										// Reached when the last segment matches. The result is the
										// matched node's path plus "/" and the entry name.
										String found = new StringBuffer()
												.append(currentNode)
												.append("/").append(subPath)
												.toString();
										close(currentNode);
										return found;
									}
								}
								File parentNode = currentNode;
								currentNode = new File(parentNode, subPath);
								close(parentNode);
								flg = true;
								break;
							}
						}
					} else {
						break;
					}
				}
				close(currentNode);
			}
		}

		return null;
	}

	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private FileConnection connection;
	private String name;
	private String path;

	/**
	 * Creates a new File instance from a parent abstract pathname and a child
	 * pathname string.
	 * 
	 * @param parent
	 * @param child
	 */
	public File(File parent, String child) {
		String lpath = null;

		if (child == null) {
			throw new NullPointerException("File name is null!");
		}
		// Joins with one separator: "a/" + "b" and "a" + "b" both give "a/b".
		if (parent != null) {
			if (parent.getPath().equals("")) {
				lpath = child;
			} else {
				if (parent.getPath().endsWith(SEPARATOR)
						|| child.startsWith(SEPARATOR)) {
					lpath = new StringBuffer().append(parent.getPath())
							.append(child).toString();
				} else {
					lpath = new StringBuffer().append(parent.getPath())
							.append(SEPARATOR).append(child).toString();
				}
			}
		} else {
			lpath = child;
		}

		// A failure is only logged and leaves connection null, so queries then return defaults
		// such as false or -1.
		try {
			initPath(lpath);
		} catch (IOException e) {
			Log.log("Could not open file " + lpath + ": " + e, Log.WARNING);
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new <code>File</code> instance from a path name.
	 */
	public File(String path) {
		String lpath = path;

		// A null or empty path leaves connection, path and name all null.
		if (lpath == null || lpath.length() == 0) {
			return;
		}

		// Strip leading / for full path
		while (lpath.startsWith(SEPARATOR)) {
			lpath = lpath.substring(1);
		}

		// if lpath starts with a root value (c:/ , or z:/Nokia, etc) then it is
		// valid
		// otherwise try to resolve the path with the resolvePath() method
		boolean valid = false;
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements()) {
			String r = (String) roots.nextElement();
			String rootPath = new StringBuffer().append(rootUri).append(r)
					.toString();
			// Accepts paths that start with a root name or with the full root URL; anything else
			// goes through resolvePath.
			if (lpath.startsWith("".concat(r))
					|| lpath.startsWith(rootPath)) {
				valid = true;
				break;
			}
		}
		if (!valid) {
			// May yield null, which makes initPath throw; that is logged below.
			lpath = resolvePath(lpath);
		}

		try {
			initPath(lpath);
		} catch (IOException e) {
			Log.log(
					"Could not open file " + lpath + ": " + e, Log.WARNING);
			e.printStackTrace();
		}
	}

	/**
	 * Returns <code>true</code> if the applications can read from the
	 * underlying file, <code>false</code> if not or the file doesn't exist.
	 */
	public final boolean canRead() {
		return connection != null ? connection.canRead() : false;
	}

	/**
	 * Returns <code>true</code> if the applications can write to the underlying
	 * file, <code>false</code> if not or the file doesn't exist.
	 */
	public final boolean canWrite() {
		return connection != null ? connection.canWrite() : false;
	}

	/**
	 * Creates the file with the pathname and initialises it properly.
	 */
	public final boolean createFile() {
		try {
			// Returns false when the file already exists or there is no connection.
			if (connection != null && !connection.exists()) {
				try {
					connection.create();
					return true;
				} catch (IOException e) {
					throw new IOException("Could not create file " + getPath() + ": " + e.getMessage());
				}
			}
			return false;
		} catch (Throwable t) {
			// Rethrows the IOException unchecked, because the method declares no exceptions.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Deletes the file.
	 */
	public final boolean delete() {
		if (connection == null) {
			return false;
		}
		// A missing file counts as deleted.
		if (!exists()) {
			Log.log("Trying to delete non-existent file " + getPath(),
					Log.NOTICE);
			return true;
		}
		try {
			connection.delete();
			return true;
		} catch (IOException e) {
			Log.log(
					"Could not delete file " + getPath() + ": " + e, Log.WARNING);
			return false;
		}
	}

	/**
	 * Returns the input stream for reading the file. The caller should make
	 * sure ( by using <code>canRead()</code> ) that the file can be read. It is
	 * the responsibility of the caller to make sure the underlying stream is
	 * closed after use.
	 * <p>
	 * Any input stream previously opened for this path is closed first. If
	 * opening fails, it is retried every second.
	 * 
	 * @throws FileNotFoundException
	 *             If the file does not exist
	 */
	public final InputStream openInputStream() {
		try {
			// Thrown unchecked via sneakyThrow, even though it is an IOException.
			if (!exists()) {
				throw new FileNotFoundException("Could not open IS to file "
						+ getPath() + ": File does not exist!");
			}
			boolean retrying = false;
			// Retries forever at one-second intervals, so this call blocks until the stream opens.
			while (true) {
				try {
					// streams is static and keyed by path, so this closes the cached input stream
					// of any File with the same path.
					closeStream(true);
					if (inputStream != null) {
						inputStream.close();
					}
					inputStream = connection.openInputStream();
					updateStreamCache();

					if (retrying)
						Log
								.info("IS open successful after errors: "
										+ getPath());

					return inputStream;
				} catch (IOException err) {
					err.printStackTrace();
					Log.log("Could not open IS to file " + getPath()
							+ ": " + err, Log.WARNING);
					retrying = true;
					// wait needs the monitor; here it serves as a one-second pause between
					// attempts.
					synchronized (this) {
						try {
							this.wait(1000);
						} catch (InterruptedException ignore) {
						}
					}
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void closeStream(boolean closeInputStream) throws IOException {
		String key = getPath();
		// Closes only one side of the cached pair; the other side stays open.
		if (!streams.containsKey(key)) {
			return;
		}
		Pair streamPair = (Pair) streams.get(key);
		if (closeInputStream) {
			InputStream is = (InputStream) streamPair.getFirst();
			if (is != null)
				is.close();
		} else {
			OutputStream os = (OutputStream) streamPair.getSecond();
			if (os != null)
				os.close();
		}
	}

	private void updateStreamCache() {
		String key = getPath();
		Pair streamPair = null;
		// Stores the new non-null streams and keeps the other side of an existing pair. For
		// example, a stored pair (is1, os1) plus a new is2 alone gives (is2, os1).
		if (!streams.containsKey(key)) {
			streamPair = new Pair(inputStream, outputStream);
		} else {
			streamPair = (Pair) streams.get(key);
			if (inputStream != null && outputStream != null) {
				streamPair = new Pair(inputStream, outputStream);
			} else if (inputStream != null) {
				streamPair = new Pair(inputStream, streamPair.getSecond());
			} else if (outputStream != null) {
				streamPair = new Pair(streamPair.getFirst(), outputStream);
			}
		}
		streams.put(key, streamPair);
	}

	/**
	 * Returns the output stream for writing to the file. The caller should make
	 * sure ( by using <code>canWrite()</code> ) that the file can be written to.
	 * It is the responsibility of the caller to make sure the underlying stream
	 * is closed after use.
	 * 
	 * Use this to truncate the file before opening Output Stream
	 * 
	 * @throws IOException
	 *             If the file cannot be written to.
	 */
	public final OutputStream openOutputStreamTruncated(boolean retryUntilFound,
			boolean noBuffering, boolean truncateIt) {
		try {
			// An existing file is emptied by deleting and recreating it. The three flags are not
			// consulted.
			if (connection != null && exists()) {
				if (!exists())
					throw new IOException("Cannot set length on non-existent file " + getPath());
				try {
					// A failure to close is only warned about, and truncation goes ahead.
					closeStreams(true);
				} catch (IOException e) {
					Log.warn(e.toString());
					e.printStackTrace();
				}
				connection.delete();
				connection.create();
			}
			// Passing true lets openOutputStreamAt create the file if it is missing.
			return openOutputStreamAt(0, true);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final OutputStream openOutputStream() {
		return openOutputStreamTruncated(true, true, false);
	}

	public final OutputStream openOutputStreamRetrying(boolean withBackup) {
		while (true) {
			try {
				// With backup, writing continues at the current length, so data is appended. A
				// null result also ends the loop, because only a throw triggers a retry.
				return withBackup ? openOutputStreamAt(length2(),
						true) : openOutputStreamTruncated(true, true, false);
			} catch (Throwable e) {
				Log.warn("Error opening OS to " + getPath() + ": "
						+ e);
			}
			synchronized (this) {
				try {
					this.wait(1000);
				} catch (InterruptedException ignore) {
				}
				continue;
			}
		}
	}

	public final OutputStream openOutputStreamAt(long offset, boolean credible) {
		try {
			// A missing file is created only when credible is true; otherwise this throws.
			if (!exists() && !(credible && createFile())) {
				throw new IOException("Could not open OS to file " + getPath() + ": Cannot create file!");
			}
			if (isDirectory()) {
				throw new IOException("Could not open OS to file " + getPath() + ": is a directory!");
			}
			// Stays null, so a failed open returns null instead of throwing.
			OutputStream output = null;
			try {
				closeStream(false);
				if (outputStream != null) {
					outputStream.close();
				}
				// offset is the byte position where writing starts.
				outputStream = connection.openOutputStream(offset);
				updateStreamCache();
				output = outputStream;
			} catch (IOException e) {
				e.printStackTrace();
				Log.log("Could not open OS to file " + getPath()
						+ ": " + e, Log.WARNING);
			}
			return output;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final boolean equals(Object other) {
		if (other == null || !(other instanceof File)) {
			return false;
		}
		File that = (File) other;
		// Equality compares path strings only.
		return this.getPath().compareTo(that.getPath()) == 0;
	}

	public final boolean exists() {
		return connection != null ? connection.exists() : false;
	}

	/**
	 * @throws FileNotFoundException
	 *             if the file does not exist.
	 */
	public final void ensureExists() throws FileNotFoundException {
		if (!exists()) {
			throw new FileNotFoundException("File " + getPath() + " does not exist!");
		}
	}

	/**
	 * Returns the absolute path to the file.
	 */
	public final File getAbsoluteFile() {
		return this;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.io.File#getAbsolutePath()
	 */
	public final String getAbsolutePath() {
		return getPath();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.io.File#getName()
	 */
	public final String getName() {
		if (connection == null) {
			return name;
		}
		String filename = connection.getName();
		if (isDirectory() && filename.endsWith("/")) {
			return filename.substring(0, filename.length() - 1);
		}
		return filename;
	}

	/**
	 * Returns the parent of the file as a <code>File</code> object.
	 */
	public final File getParentFile() {
		String dirName;
		if (connection != null) {
			// connection.getPath() is the directory part with a trailing slash, for example
			// "/E:/Nokia/".
			dirName = connection.getPath();
		} else {
			dirName = getPath();
			dirName = dirName.substring(0, dirName.length() - name.length());
		}
		if (dirName == null) {
			return null;
		}

		File parent = new File(dirName);

		// a root resolves to itself and has no parent
		if (parent.equals(this)) {
			close(parent);
			return null;
		}

		return parent;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.io.File#getPath()
	 */
	public final String getPath() {
		if (connection != null) {
			// Directory part plus name, for example "/E:/Nokia/" + "a.txt".
			return new StringBuffer().append(connection.getPath())
					.append(connection.getName()).toString();
		}
		return path;
	}

	public final int hashCode() {
		if (connection != null) {
			return getPath().hashCode();
		}
		return path.hashCode();
	}

	/**
	 * Returns true if the this <code>File</code> object is a directory
	 * otherwise false.
	 */
	public final boolean isDirectory() {
		// Without a connection, the object counts as a directory.
		return connection != null ? connection.isDirectory() : true;
	}

	/**
	 * Returns true if the this <code>File</code> object is a file otherwise
	 * false.
	 */
	public final boolean isFile() {
		return connection != null ? !connection.isDirectory() : false;
	}

	/**
	 * Returns the last modification time of the file.
	 */
	public final long lastModified() {
		return connection != null ? connection.lastModified() : -1;
	}

	/**
	 * Makes the file / directory read only.
	 */
	public final void setReadOnly() {
		if (connection != null) {
			try {
				connection.setWritable(false);
			} catch (IOException e) {
				Log.log("Could not set read-only on file " + getPath() + ": "
						+ e, Log.WARNING);
			}
		}
	}

	/**
	 * Makes the file / directory writable.
	 */
	public final void setWritable() {
		if (connection != null) {
			try {
				connection.setWritable(true);
			} catch (IOException e) {
				Log.log("Could not set writable on file " + getPath() + ": "
						+ e, Log.WARNING);
			}
		}
	}

	/**
	 * Returns the size of the file in bytes.
	 */
	public final long length2() {
		if (connection == null) {
			// Returns -1 when there is no connection or the size cannot be read, and 0 for missing
			// files and directories.
			return -1;
		} else if (exists() && !isDirectory()) {
			try {
				return connection.fileSize();
			} catch (IOException e) {
				Log.log("Could not get size for file " + getPath()
						+ ": " + e, Log.WARNING);
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Lists the file, returns if it is a directory. Returns <code>null</code>
	 * if it is not a directory.
	 */
	public final String[] listNames() {
		return list(null);
	}

	/**
	 * Returns all the files and directories in this directory as File instances
	 */
	public final File[] listFiles() {
		String[] names = list(null);
		if (names == null) {
			return null;
		}
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			// Directory names keep their trailing slash here; the File(File, String) constructor
			// joins them without doubling it.
			files[i] = new File(this, names[i]);
		}
		return files;
	}

	/**
	 * Lists the file, returns the entries for a directory. Returns
	 * <code>null</code> if it is not a directory.
	 */
	public final String[] list(FilenameFilter namefilter) {
		if (connection == null || !exists() || !isDirectory()) {
			return null;
		}
		try {
			Enumeration enumeration = connection.list();
			Vector vector = new Vector();
			while (enumeration.hasMoreElements()) {
				String obj = (String) enumeration.nextElement();
				// A null filter accepts every name.
				if (namefilter != null && !namefilter.accept(obj)) {
					continue;
				}
				vector.addElement(obj);
			}
			String strings[] = new String[vector.size()];
			vector.copyInto(strings);
			return strings;
		} catch (IOException e) {
			Log.log("Could not list files for file " + getPath()
					+ ": " + e, Log.WARNING);
			try {
				// The Error is thrown only to print a stack trace; the method then returns null.
				throw new Error("list for " + getPath());
			} catch (Error err) {
				err.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Makes a directory, note that the parent folder has to be present.
	 */
	public final boolean mkdir() {
		if (connection != null && !exists()) {
			try {
				connection.mkdir();
				return true;
			} catch (IOException e) {
				Log.log("Could not create dir "
						+ connection.getPath() + connection.getName() + ": "
						+ e, Log.WARNING);
				return false;
			}
		}
		return false;
	}

	/**
	 * Makes a directory returns if it was a success.
	 */
	public final boolean mkdirs() {
		if (connection == null || exists()) {
			return false;
		}
		// Recursion stops at a root, whose parent is null.
		File parent = getParentFile();
		if (parent == null) {
			return false;
		}
		boolean madeParent = true;
		if (!parent.exists()) {
			madeParent = parent.mkdirs();
		}
		close(parent);
		return madeParent && mkdir();
	}

	/**
	 * Renames the file / directory. Returns <code>true</code> if it was a
	 * success.
	 */
	public final boolean renameTo(File dest) {
		if (this.connection == null || !exists()) {
			return false;
		}
		if (dest == null) {
			return false;
		}
		// a move into an existing directory goes to an entry of this name in it
		if (dest.exists() && dest.isDirectory()) {
			dest = new File(dest, getName());
		}
		File thisParent = getParentFile();
		File destParent = dest.getParentFile();
		if (thisParent == null || destParent == null) {
			Log.error("Trying to rename root? " + this + " to " + dest);
		}

		// With the same parent, the connection renames in place; otherwise the data is moved by
		// copying.
		boolean sameParent = thisParent.equals(destParent);
		close(thisParent);
		close(destParent);
		if (sameParent) {
			if (dest.getName().equals(getName())) { // no action!
				return false;
			}
			return rename(dest.getName());
		} else {
			// open up an outputstream on the dest file reference and
			// copy the data...
			if (isDirectory()) {
				boolean alreadyExist = dest.exists();
				boolean ok = dest.mkdir();
				if (alreadyExist || ok) {
					File[] files = listFiles();
					for (int i = 0, ii = files.length; i < ii; i++) {
						File f = files[i];
						if (f.isDirectory()) {
							// dest now exists as a directory, so each subdirectory moves to
							// dest/<name>.
							f.renameTo(dest);
						} else {
							moveFile(f, dest);
						}
						close(f);
					}
					// Deletion succeeds only if every child was moved out.
					delete();
					try {
						initPath(dest.getPath());
					} catch (IOException e) {
						Log.log("Could not create file "
								+ dest.getPath() + ": " + e, Log.WARNING);
						e.printStackTrace();
					}
					return true;
				} else {
					return false;
				}
			} else {
				// Copies byte by byte, deletes the source, then points this object at dest.
				try {
					OutputStream os = dest.openOutputStreamTruncated(true, true,
							false);
					InputStream is = openInputStream();
					int data = -1;
					while ((data = is.read()) != -1) {
						os.write(data);
					}
					os.close();
					is.close();
					delete();
					initPath(dest.getPath());
				} catch (IOException e) {
					Log.log("[File] copy-moving of " + this + " to " + dest
							+ " failed. " + e, Log.WARNING);
					return false;
				}
				return true;
			}
		}
	}

	private static boolean moveFile(File f, File dest) {
		// Writes to System.err on every call, in addition to the Log calls.
		System.err.println("covertRename f=" + f + " dest=" + dest);
		if (dest == null) {
			return false;
		}
		if (dest.exists() && dest.isDirectory()) {
			dest = new File(dest, f.getName());
		}
		File thisParent = f.getParentFile();
		File destParent = dest.getParentFile();
		if (thisParent == null || destParent == null) {
			Log.error("Trying to rename root? " + f + " to " + dest);
		}

		// Same-parent moves rename in place; otherwise the file is copied and the source removed.
		boolean sameParent = thisParent.equals(destParent);
		close(thisParent);
		close(destParent);
		if (sameParent) {
			if (dest.getName().equals(f.getName())) { // no action!
				return false;
			}
			return f.rename(dest.getName());
		} else {
			// open up an outputstream on the dest file reference and
			// copy the data...
			try {
				OutputStream os = dest.openOutputStreamTruncated(true, true, false);
				InputStream is = f.openInputStream();
				int data = -1;
				while ((data = is.read()) != -1) {
					os.write(data);
				}
				os.close();
				is.close();
				f.connection.delete();
				// f now refers to the destination.
				f.initPath(dest.getPath());
			} catch (IOException e) {
				Log.log("[File] covert-moving of " + f + " to "
						+ dest + " failed. " + e, Log.WARNING);
				return false;
			}
			return true;
		}
	}

	/**
	 * The new name must be a plain file name in the same directory.
	 */
	private boolean rename(String newName) {
		if (connection != null && exists()) {
			try {
				connection.rename(newName);
				return true;
			} catch (IOException e) {
				Log.log("Could not rename "
						+ connection.getName() + " to " + newName + ": " + e, Log.WARNING);
			}
		}
		return false;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.io.File#toString()
	 */
	public final String toString() {
		return getPath();
	}

	private void initPath(String path) throws IOException {
		// NOTE file urls can not contain a '//', only '/'
		String url = null;
		if (path != null) {
			StringBuffer buffer = new StringBuffer();
			if (!path.startsWith(rootUri)) {
				path = new StringBuffer().append(rootUri).append(path)
						.toString();
			}
			buffer.append(path);
			boolean flag = true;
			for (int i = 8; i < buffer.length(); i++) {
				if (!flag && buffer.charAt(i) == '/') {
					flag = true;
				} else {
					if (flag && buffer.charAt(i) == '/') {
						buffer.deleteCharAt(i);
					}
					flag = false;
				}
			}
			url = buffer.toString();
		}
		if (url == null) {
			throw new IOException(
					new StringBuffer().append("URL from path: ").append(path)
							.append(" is null!").toString());
		}

		// the connection to the previous path is closed before it is replaced
		if (connection != null) {
			connection.close();
			connection = null;
		}
		// only open URLs whose last colon lies within the root part
		try {
			if (url.lastIndexOf(':') < 10) {
				connection = (FileConnection) Connector.open(url);
			}
		} catch (SecurityException e) {
			Log.log(
					"File constructor: " + url + " not allowed: " + e, Log.WARNING);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.warn(
					"File constructor: " + e + " when creating " + url);
			e.printStackTrace();
		}

		// drop "file://" but keep the slash in front of the root
		this.path = url.substring(7);

		// "/E:/a.txt" gives name "a.txt". "/E:/dir/" becomes path "/E:/dir" with name "dir", and
		// "/E:/" becomes "/E:" with name "E:".
		int i = this.path.lastIndexOf('/');

		if (i <= 0) {
			if (i == 0) {
				this.name = this.path.substring(1);
			} else {
				// root file...
				this.name = null;
			}
		} else if (i != this.path.length() - 1) {
			this.name = this.path.substring(i + 1);
		} else {
			this.path = this.path.substring(0, this.path.length() - 1);
			i = this.path.lastIndexOf('/');
			if (i > 0) {
				this.name = this.path.substring(i + 1);
			} else if (i == 0) {
				this.name = this.path.substring(1);
			}
		}
	}

	private void closeStreams(boolean logErrs) throws IOException {
		IOException exi = null;
		IOException exo = null;
		// Both closes are attempted before any failure is reported, so an input failure cannot
		// leave the output open.
		try {
			closeStream(true);
		} catch (IOException ioe) {
			exi = ioe;
		}
		try {
			closeStream(false);
		} catch (IOException ioe) {
			exo = ioe;
		}
		if (exi != null || exo != null) {
			throw new IOException(new StringBuffer().append("Closing file").append(getPath()).append(": ").append(
				exi != null ? new StringBuffer().append("IS: ").append(exi.toString()).toString() : "").append(", ").append(
				exo != null ? new StringBuffer().append("OS: ").append(exo.toString()).toString() : "").append(", ").append("").toString());
		}
	}

	/** Closes the connection of a file that this class opened for its own use. */
	private static void close(File f) {
		if (f != null && f.connection != null) {
			try {
				f.connection.close();
			} catch (IOException e) {
				Log.log("Could not close file " + f.path + ": " + e, Log.WARNING);
			}
			f.connection = null;
		}
	}

	/** Rethrows a checked exception without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}
}
