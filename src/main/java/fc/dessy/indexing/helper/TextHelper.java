package fc.dessy.indexing.helper;

import fc.dessy.DessyConfig;
import fc.dessy.lang.TextLib;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.StringUtil;
import fc.util.io.BufferedReader;
import fc.util.log.Log;
import fc.util.midp.LinkedList;
import fc.util.midp.ds.Iterator;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A simple text helper, mainly for text files which can be considered a list 
 * of whitespace separated words.
 */
public class TextHelper extends BasicIndexingHelper {

	// prefixes supported by this helper
	private static final String[] PREFIXES = { "text:" };

	// MIME types for which this helper should be registered
	private static final String[] MIME_TYPES = { "text", "text/plain", };

	/**
	 * When DessyConfig.limitTerms is set, at most 500 terms are returned per pass over an object.
	 */
	private boolean limited = true;

	private int tokenCount = 0;

	private BufferedReader reader = null;

	private LinkedList currentTokens = null;

	private Iterator tokenIterator = null;

	public TextHelper() {
		limited = DessyConfig.limitTerms;
	}

	/*
	 * (non-Javadoc)
	 * @see fc.dessy.indexing.helper.IndexingHelper#getMimeTypes()
	 */
	public final String[] getMimeTypes() { return MIME_TYPES; }

	/*
	 * (non-Javadoc)
	 * @see fc.dessy.indexing.helper.IndexingHelper#getPrefixes()
	 */
	public final String[] getPrefixes() { return PREFIXES; }

	/**
	 * Load the tokens of the next line with tokens from the current input stream
	 */
	private boolean loadNextLine() {
		// The reader is opened on first need and dropped by reset, so each pass reads the object
		// from the start.
		if (reader == null)
			reader = new BufferedReader(new InputStreamReader(openStream()));

		try {
			currentTokens = readTokens(reader);
			if (currentTokens == null) {
				tokenIterator = null;
				return false;
			} else {
				tokenIterator = currentTokens.iterator();
				return true;
			}
		} catch (IOException e) {
			Log.log(
				"Could not read from " + source,
				Log.WARNING,
				e);
			return false;
		}
	}

	/**
	 * Returns the tokens of the next line that gives a non-null list, or null at end of stream.
	 * Unlike the two-argument version, an empty list is returned as it is.
	 */
	private static LinkedList readTokens(BufferedReader reader)
			throws IOException {
		if (reader != null) {
			String line = null;
			String tmp = null;
			LinkedList currentTokens = null;

			while ((line = reader.readLine()) != null) {
				tmp = TextLib.applyReplacements(line);
				currentTokens =
						StringUtil.tokenize(
							tmp,
							true,
							TextLib.allowedControlChars);
				if (currentTokens != null) return currentTokens;
			}
			return null;
		} else {
			throw new IOException("Could not read object!");
		}
	}

	/**
	 * Tokenizes the given line first and only then reads on. Null or empty token lists are
	 * skipped, and null is returned when the stream ends without tokens. Throws if reader is null.
	 */
	protected static LinkedList readTokens(String line, BufferedReader reader)
			throws IOException {
		if (reader != null) {
			String tmp = null;
			LinkedList currentTokens = null;

			// Check initial line
			if (line != null) {
				tmp = TextLib.applyReplacements(line);
				currentTokens =
						StringUtil.tokenize(
							tmp,
							true,
							TextLib.allowedControlChars);
				if (currentTokens != null && currentTokens.size() > 0) {
					return currentTokens;
				}
				line = reader.readLine();
			} else {
				line = reader.readLine();
			}

			// Check remaining lines
			while (line != null) {
				tmp = TextLib.applyReplacements(line);
				currentTokens =
						StringUtil.tokenize(
							tmp,
							true,
							TextLib.allowedControlChars);
				if (currentTokens != null && currentTokens.size() > 0) {
					return currentTokens;
				}
				line = reader.readLine();
			}
			return null;
		} else {
			throw new IOException("Could not read object!");
		}
	}

	/*
	 * Returns the next term read from the current object.
	 * @see fc.dessy.indexing.helper.IndexingHelper#nextTerm(java.lang.String)
	 */
	public final String nextTerm(String prefix) {
		if (state > 1) return null;
		state = 1;
		if (source == null) return null;

		// Check token limit
		while ((!limited || tokenCount < 500)
				&& (tokenIterator != null || loadNextLine())) {
			// Check token iterator
			while (tokenIterator.hasNext()) {
				String token = (String) tokenIterator.next();
				String result = TextLib.toTerm(token);
				// Tokens rejected by toTerm are skipped and do not count toward the limit.
				if (result != null) {
					tokenCount++;
					return result;
				}
			}
			tokenIterator = null;
		}
		// Reached at the limit or at end of input. The reader is closed and cleared, so a further
		// call reopens the stream and starts again at the first line.
		try {
			reader.close();
		} catch (IOException e) {
			Log.log(
				"Could not close file " + source,
				Log.WARNING,
				e);
		}
		reset();
		return null;
	}

	/**
	 * "Resets" the helper.
	 */
	private void reset() {
		reader = null;
		currentTokens = null;
		tokenIterator = null;
		tokenCount = 0;
	}

	/**
	 * Sets a new underlying file system object and resets the iterator.
	 * 
	 * @param file the file system object to be read
	 */
	public final void setSyxawFile(SyxawFile file) {
		super.setSyxawFile(file);
		reset();
	}

	/**
	 * Sets a new underlying stored object and resets the iterator.
	 * 
	 * @param object the stored object to be read
	 */
	public final void setStoredObject(StoredObject object) {
		super.setStoredObject(object);
		reset();
	}
}
