package fc.dessy.indexing;

import fc.syxaw.util.Util;
import fc.util.StringUtil;
import fc.util.log.Log;

/**
 * Not really intended for public consumption, exposed
 * only to high level logic. Used for just setup sometimes.
 */
public class Keywords {

	/**
	 * The constructor sets exactly one of keywords and uid; the other stays null.
	 */
	protected String keywords;

	protected String uid;
	/**
	 * Including everything. Negative (default) = no limit. 
	 * Used to "cap" the object so that it can be sent 
	 * to the client
	 * 
	 * This might live better in subclasses.
	 */
	protected int wordLimit = -1;
	
	
	/**
	 * Always put keywords a class field, and as originally given.
	 * For UIDs there is a method to get the related keywords.
	 */
	public Keywords(final boolean areKeywords, final String strOrUID) {
		super();
		if(areKeywords) {
			this.keywords = strOrUID;
		}
		else {
			this.uid = strOrUID;
		}
	}

	/**
	 * Without stored keywords this returns an empty string, whether or not a UID is set.
	 */
	public String getKeywords() {
		if(Util.isEmpty(keywords)) {
			if(Util.isEmpty(uid)) {
				return "";
			}
			return "";
		}
		return keywords;
	}
	
	/**
	 * Splits the keywords into lines.
	 * @return The lines, or null if there are no keywords.
	 */
	public final String[] splitLines() {
		if(Util.isEmpty(keywords)) {
			return null;
		}
		return StringUtil.split(keywords, false, new char[]{'\n'});
	}
	
	public final void setWordLimit(final int limit) {
		// Negative limits are ignored, so this cannot switch the limit back to unlimited.
		if(limit >= 0) {
			if(Log.isLoggable(Log.DEBUG)) {
				Log.log("Word limit set to " + limit, Log.DEBUG);
			}
			wordLimit = limit;
		}
	}
}
