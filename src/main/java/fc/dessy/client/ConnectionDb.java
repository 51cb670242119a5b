package fc.dessy.client;

import fc.util.bytedb.ByteDb;
import fc.util.bytedb.RmsByteDb;
import fc.util.log.Log;

import java.io.IOException;

/**
 * ConnectionDb is a database for saving (and retrieving) previous connections.
 * 
 * DB is an RmsByteDb. The key "connectionHistory_0" holds the number of
 * history entries, which are stored under the keys "connectionHistory_i",
 * i starting from 1. The data for each entry is a serialized string, which
 * is the "authority" of a connection.
 * 
 * To make sure that the most recent Dessy Server always will be retained,
 * the keyed entry "lastconnected" will be used as the default one for next access. 
 * If one wants to get all other previously used servers one needs to read the
 * connectionHistory keys.
 */
public class ConnectionDb {
	/** The database for storage and retieval of previous connection information. */ 
	private static ByteDb db = null;
	
		
	/**
	 * Creates a new ConnectionDb 
	 */
	public ConnectionDb() {
		try {
			// db is static, so every new ConnectionDb replaces the store shared by all instances;
			// if opening fails, db keeps its earlier value and with null every method returns null
			// or does nothing.
			db = new RmsByteDb("dessy-connections");
		} catch (IOException e) {
			Log.error("Could not create RmsByteDb with name: dessy-connections: " + e);
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns the String value saved by the key 'key', or null.
	 * 
	 * @param key the key to look under.
	 * @return the stored String, or null if it is missing or empty.
	 */
	private static String readString(String key) {
		if (db == null || key == null)
			return null;
		
		byte[] data = db.lookup(key);
		// An empty stored value counts as absent, the same as a missing key.
		if (data == null || data.length == 0)
			return null;
		
		// Decodes with the platform default charset, matching the getBytes() calls in addHistory.
		return new String(data);
	}


	/**
	 * Returns the stored connections, the last connected one first.
	 * 
	 * @return the stored authorities, or null if there is no database.
	 */
	public final String[] getHistory() {
		
		if (db == null) {
			return null; 
		}
		
		String indexString = readString("connectionHistory_0");
		int index = 0;
		if (indexString != null) {
			// Throws NumberFormatException if the stored count is not a decimal integer.
			index = Integer.parseInt(indexString);
		}
		
		// array for latest string
		String latest = readString("lastconnected");
		String[] lastconnects = null;
		int i = 0; 		// where to start adding to lastconnects
		
		if (latest != null) {
			lastconnects = new String[index + 1]; // make room for extra entry
			lastconnects[i++] = latest;
		} else {
			lastconnects = new String[index];
		}
		
		// Without a last-connected entry the slots are 0..count-1 and hold keys 1..count, hence
		// the shift by one below.
		if (lastconnects.length == index) {
			index--; // start at the previous entry
		}
		
		// fill array
		for (; index >= i; index--) {
			
			// handle the double i counters
			String connAuth = null; 
			if (i == 0) {
				connAuth = readString("connectionHistory_" + (index + 1));
			} else {
				connAuth = readString("connectionHistory_" + index);
			}
			// Newer history entries have higher keys and go first: count 2 with "a" last connected
			// gives [a, h2, h1]; count 2 without it gives [h2, h1]; count 0 without it gives [].
			lastconnects[lastconnects.length - index - 1 + i] = connAuth;
		}
		
		return lastconnects;
	
	}

	
	/**
	 * Stores an authority as the last connected one, unless it is
	 * already in the history.
	 * 
	 * @param authority the authority of the connection.
	 */
	public final void addHistory(String authority) {
		
		if (db == null || authority == null) 
			return;
		
		// Fetch index.
		
		String indexString = readString("connectionHistory_0");
		int index = 0;
		if (indexString != null) {
			index = Integer.parseInt(indexString);
		}
		
		// Have we already seen it?
		
		String[] lastConnects = getHistory();
		if (lastConnects != null && lastConnects.length > 0) {
			for (int i = 0; i < lastConnects.length; i++) {
				if (authority.equals(lastConnects[i])) {
					// A known authority changes nothing; it is not moved to lastconnected.
					return;
				}
			}
		}
	
		// lastConnects was read before this overwrite, so its first slot still holds the previous
		// first entry.
		db.update("lastconnected", authority.getBytes());
		
		// store the old 0 entry after the last history entry.
		if (lastConnects != null && lastConnects.length > 0) {
			String topConnect = lastConnects[0];
			if (topConnect != null) {
				// Example: count 2 with "a" last connected, adding "b" stores "a" as
				// connectionHistory_3 and sets the count to 3. On the very first add the history
				// is empty, so only lastconnected is written.
				db.update("connectionHistory_" + (index + 1), topConnect.getBytes());
				
				// save changes to index
				db.update("connectionHistory_0", ((index + 1)+ "").getBytes());
			}
		}
	}
	
	
	
}
