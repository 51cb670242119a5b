package fc.dessy.indexing.helper;

import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.List;

/**
 * Stores the indexing helpers currently registered and provides factory method on top.
 */
public class HelperRegistry {
	// The map storing indexing helpers and the associated mime-types
	private static HashMap helpersByType = new HashMap();
	static {
		// Registration of indexing helpers is done via invoking the constructor
		new TextHelper();
		// Each constructor registers its own instance, so the order here sets the order of helpers
		// sharing a type, such as "all".
		new EmailHelper();
		new ModificationDateHelper();
		new FnameHelper();
	}

	/**
	 * Registers an indexing helper for a set of MIME types.
	 * 
	 * @param helper the <code>IndexingHelper</code> object
	 * @param mimeTypes an array of <code>String</code>s with mime-types
	 */
	public static void register(IndexingHelper helper, String[] mimeTypes) {
		for (int i = 0; i < mimeTypes.length; i++) {
			// obtain the list of helpers for the given mimetype
			List list = (List) helpersByType.get(mimeTypes[i]);
			// A list is stored only when the helper is actually added. Registering the same
			// instance twice for a type changes nothing.
			if (list == null) {
				list = new ArrayList();
			}
			// if the helper is already in the list do nothing
			if (!list.contains(helper)) {
				list.add(helper);
				helpersByType.put(mimeTypes[i], list);
			}
		}
	}

	/**
	 * Returns the list of <code>IndexingHelper</code>s registered for the given MIME type
	 * or, if none are, for its base type: e.g., if text/plain is not registered but text is, 
	 * then HelperRegistry.getHelpers("text/plain") returns the helpers for "text".
	 * The helpers registered for "all" are appended.
	 * 
	 * @param mimeType a <code>String</code> indicating the MIME type
	 * @return an array of <code>IndexingHelper</code>s or an empty array
	 */
	public static IndexingHelper[] getHelpers(String mimeType) {
		// A null type and "text/empty" get no helpers at all, not even those registered for "all".
		if (mimeType == null || mimeType.equals("text/empty")) {
			return new IndexingHelper[0];
		} else {
			List list = new ArrayList();

			// obtain the list of helpers for the given mimetype
			List entry = (List) helpersByType.get(mimeType);
			String topType = null;
			// if the type was not found, then check whether there are helpers registered for the base type, like text 
			if (entry == null) {
				// Falls back to the top-level type, so "text/html" with no entry of its own uses
				// the "text" helpers. A type without a slash has no fallback.
				int slashIndex = mimeType.indexOf('/');
				if (slashIndex >= 0) {
					topType = mimeType.substring(0, slashIndex);
					entry = (List) helpersByType.get(topType);
				}
			}
			if (entry == null) {
				Log.log(
					"No indexing helpers for mime type: " + mimeType,
					Log.NOTICE);
			} else {
				if (topType != null) {
					Log.log(
						"Using base type (" + topType
							+ ") helper for mime type: " + mimeType,
						Log.NOTICE);
				}
				list.addAll(entry);
			}

			// Obtain the list of helpers that can be used for all types of files
			entry = (List) helpersByType.get("all");
			if (entry != null) {
				list.addAll(entry);
				return (IndexingHelper[]) list.toArray(new IndexingHelper[list
						.size()]);
			}

			return (IndexingHelper[]) list.toArray(new IndexingHelper[list.size()]);
		}
	}
}
