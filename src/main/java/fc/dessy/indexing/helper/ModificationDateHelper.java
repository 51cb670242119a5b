package fc.dessy.indexing.helper;

import fc.dessy.mds.StoredObject;
import fc.dessy.querying.plugins.ModificationDatePlugin;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.midp.ds.HashSet;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.Set;

import java.util.Calendar;
import java.util.Date;

/**
 * Indexes the modification date of the current object as year-month-day
 * and as year-month-day-hour:minute:second.
 */
public class ModificationDateHelper extends BasicIndexingHelper {

	private Calendar calendar = null;

	/**
	 * Holds two strings per object: the date-only term and the full timestamp term.
	 */
	private Set values = null;

	private Iterator valueIterator = null;

	// prefixes supported by this helper
	private static final String[] PREFIXES = { "mod-date:" };

	// MIME types for which this helper should be registered
	private static final String[] MIME_TYPES = { "all" };

	/**
	 * One Calendar per helper, reused for every object.
	 */
	public ModificationDateHelper() {
		this.calendar = Calendar.getInstance();
		new ModificationDatePlugin();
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

	/*
	 * @see fc.dessy.indexing.helper.IndexingHelper#nextTerm(java.lang.String)
	 */
	public final String nextTerm(String prefix) {
		if (state > 1) return null;
		state = 1;

		// initialize Set of last modification date pieces...
		if (values == null) {
			if (source == null) return null;

			if (source != null) {
				// When the modification time is missing, 0 or -1 comes back, which maps to the epoch
				// instant or one millisecond before it.
				long lastmodified = getModTime();
				values = new HashSet();
				calendar.setTime(new Date(lastmodified));
				// The date term is added first, and then the same buffer is extended. With month
				// 3, day 7 and time 9:05:00, the year is followed by "-03-07" and then by
				// "-03-07-09:05:00".
				StringBuffer result = new StringBuffer();
				result.append(calendar.get(Calendar.YEAR));
				result.append('-');
				// Calendar.MONTH counts from 0, so one is added to get 1 to 12.
				int month = calendar.get(Calendar.MONTH) + 1;
				int2(month, result);
				result.append('-');
				int date = calendar.get(Calendar.DATE);
				int2(date, result);
				values.add(result.toString());
				result.append('-');
				int2(calendar.get(Calendar.HOUR_OF_DAY), result);
				result.append(':');
				int2(calendar.get(Calendar.MINUTE), result);
				result.append(':');
				int2(calendar.get(Calendar.SECOND), result);
				values.add(result.toString());

				valueIterator = values.iterator();
				if (!valueIterator.hasNext()) {
					valueIterator = null;
					return null;
				}
				return (String) valueIterator.next();
			} else {
				return null;
			}
		} else if (valueIterator == null) {
			return null;
		} else if (!valueIterator.hasNext()) {
			// After the last value, values stays set and the iterator is null, so further calls
			// return null until a setter clears values.
			valueIterator = null;
			return null;
		} else {
			return (String) valueIterator.next();
		}
	}

	/*
	 * Adds the given int to the StringBuffer, padding with one leading 0.
	 */
	private static final void int2(int arg, StringBuffer buffer) {
		// Pads 0 to 9 to two digits, so 7 becomes "07". Values of 10 and above are appended as
		// they are.
		if (arg < 10) {
			buffer.append('0').append(arg);
		} else {
			buffer.append(arg);
		}
	}

	/**
	 * Sets a new underlying file system object and resets the iterator.
	 * 
	 * @param file the file system object to be read
	 */
	public final void setSyxawFile(SyxawFile file) {
		super.setSyxawFile(file);
		values = null;
		valueIterator = null;
	}

	/**
	 * Sets a new underlying stored object and resets the iterator.
	 * 
	 * @param object the stored object to be read
	 */
	public final void setStoredObject(StoredObject object) {
		super.setStoredObject(object);
		values = null;
		valueIterator = null;
	}
}
