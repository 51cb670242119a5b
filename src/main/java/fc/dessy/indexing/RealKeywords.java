/*
 * Builds the keyword text for an object known only by its UID. getKeywords walks every word from
 * IndexKeeper.getAllWords and looks up this object's values for each word. It writes the word and
 * then its values, one per line, and stores the result in keywords. Later calls return the stored
 * text whenever Util.isEmpty does not reject it.
 */
package fc.dessy.indexing;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.syxaw.fs.UID;
import fc.util.Util;
import fc.util.log.Log;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.Set;

/**
 * This keyword-getter goes around collecting all property values
 * of an object, up to the word limit.
 */
public class RealKeywords extends Keywords {
	
	public RealKeywords(boolean areKeywords, String strOrUID) {
		super(areKeywords, strOrUID);
	}

	public final String getKeywords() {
		if(Util.isEmpty(keywords)) {
			if(Util.isEmpty(uid)) {
				// XXX Really should never be here.
				if(Log.isLoggable(Log.DEBUG)) {
					Log.log("UID AND KEYWORDS ARE EMPTY!!", Log.DEBUG);
				}
				// Neither keywords nor a UID means there is nothing to look up, so an empty string
				// is returned.
				return "";
			}
			if(DessyConfig.skipKeywordLookup) {
				// With lookup disabled in configuration, the index is never consulted.
				keywords = "";
				return "";
			}
			final Set words = IndexKeeper.getAllWords();
			if(words == null) {
				// Without a word set, keywords stays unset, so a later call tries the lookup
				// again.
				return "";
			}
			int count = 0;

			final UID uidObj = UID.parse(uid);
			final Iterator it = words.iterator();
			final StringBuffer keywordsb = new StringBuffer();
			done: while(it.hasNext()) {
				final String word = (String) it.next();
				final Set valz = IndexKeeper.lookupUidWords(uidObj, word);
				if(valz == null) {
					// A word with no values for this object gets no header line at all.
					continue;
				}
				
				keywordsb.append(word);
				keywordsb.append("\n");
				final Iterator valIt = valz.iterator();
				while(valIt.hasNext()) {
					keywordsb.append((String)valIt.next());
					keywordsb.append("\n");
					count++;
					// Only values count toward the limit; word lines do not. With wordLimit 3,
					// word "a" with two values and word "b" with two values, the output is
					// "a\nv1\nv2\nb\nv3\n". The word order follows the set's iteration order.
					if(wordLimit >= 0 && count == wordLimit) {
						if(Log.isLoggable(Log.DEBUG)) {
							Log.log("Limit reached, fetched " + count
									+ " property values.", Log.DEBUG);
						}
						break done;
					}
				}
			}

			if(count > 0 && Log.isLoggable(Log.DEBUG)) {
				Log.log("Fetched " + count + " property values. (word limit=" + wordLimit + ")", Log.DEBUG);
			}
			
			// This is stored even when the limit cut the loop short, so the capped text is what
			// later calls return.
			keywords = keywordsb.toString();
		}
		return keywords;
	}
	
	public String toString() {
		// getKeywords can leave keywords unset; what it returns is never null.
		return "RealKeywords: " + getKeywords().length() + " chars.";
	}
}
