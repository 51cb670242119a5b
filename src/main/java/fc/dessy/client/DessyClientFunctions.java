package fc.dessy.client;

import fc.dessy.client.location.InternetLocation;
import fc.dessy.client.location.LocalLocation;
import fc.dessy.client.location.RemoteLocation;
import fc.dessy.client.location.SearchLocation;
import fc.syxaw.fs.FileTransfer;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.SyxawFile;
import fc.syxaw.protocol.CreateResponse;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.Util;
import fc.util.dessy.ConcurrencyEngine;
import fc.util.dessy.Launcher;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Map;
import fc.util.midp.io.FileNotFoundException;

import java.io.IOException;

/**
 * The main functionality of the Dessy Client.
 * 	initInternetLocation(), runs the Launcher in the background, then
 *      creates the ConnectionDb and, if launched, the local location;
 *      it also registers the InternetLocation.
 * 	initLocalLocation(), creates the LocalLocation if needed and sets
 *  	its monitor.
 * 	connect(String csad), creates a RemoteLocation, registers
 *  	it under the names of locationsByName, locationsById, as well as 
 *      it's remoteLocationId, connection history and link path.
 * 	getLocalLocation(), gets the current local location, if there is 
 *      a current one.
 * 	getInternetLocation(), gets the current Internet location, if there
 *      is a current one.
 * 	getRemoteLocation(), gets the current remote location, if there is 
 *      a current one.
 * 	setLink(SyxawFile, String csad), sets the link of a file, creating
 *      the remote object if needed.
 * 	linkToRemote(SyxawFile), links a file with the remote location,
 *      by calling setLink().
 * 
 */
public class DessyClientFunctions {

	/** The SearchLocations of this Client. */
	protected static Map locationsByName = new HashMap();
	/**
	 * Keys are Integer ids; int lookups below autobox to equal keys.
	 */
	protected static Map locationsById = new HashMap();

	/** IDs of the different locations, -1 until the location is created. */
	public static int localLocationId = -1;
	/**
	 * -1 means no location of that kind has been registered yet.
	 */
	private static int remoteLocationId = -1;
	private static int internetLocationId = -1;
	
	/** Monitor for callbacks, used by the locations. */
	private SyncMonitor monitor;
	
	/** Static instance for connecting from anywhere. */
	private static DessyClientFunctions instance = null;
	
	/** Database for connections. */
	protected ConnectionDb connectionDb = null;
	
	
	/**
	 * Create a new remote connection to the given address, or to the most
	 * recent one if it is null, also update the connections history.
	 * 
	 * @param csad host, optionally followed by ':' and port.
	 * @return true if the connection was established.
	 */
	public static boolean connect(String csad) {
		// Static calls work only after a constructor has set the instance.
		if (instance == null)
			return false;
		
		// create and establish a new remote connection
		DessyComms comms = new SecureComms();
		
		// A null address falls back to the first history entry, the last connected one.
		if (csad == null && instance.connectionDb != null) {
			String[] latestConns = instance.connectionDb.getHistory();
			if (latestConns != null && latestConns.length > 0) {
				csad = latestConns[0]; 
			}
		}
		
		// If no address is found either, the comms object keeps its own host and port.
		if (csad != null) {
			int portCut;
			// Splits at the first colon, e.g. "srv:8080" gives host "srv" and port "8080".
			if ((portCut = csad.indexOf(':' )) < 0) {
				comms.setHost(csad);
			} else {
				comms.setHost(csad.substring(0, portCut));
				comms.setPort(csad.substring(portCut + 1));
			}
		}
		
		RemoteLocation rloc = new RemoteLocation(comms, instance.monitor);
		
		// register the remote connection. 
		boolean connected = rloc.connect();
		
		// update internal data structures.
		if (connected) {
			// Locations are registered only when connect() succeeds.
			DessyClientFunctions.locationsById.put(Integer.valueOf(rloc.getId()), rloc);
			DessyClientFunctions.locationsByName.put(rloc.getName(), rloc);
			
			// Store in data-base. (assume CSAD is "unique")
			if (instance.connectionDb != null && csad != null) {
				// csad may come from the history; addHistory ignores one already stored.
				instance.connectionDb.addHistory(csad);
			}
			
			// Only the first successful connection becomes the current remote location; later ones
			// are registered but do not replace it.
			if (DessyClientFunctions.remoteLocationId == -1) {
				DessyClientFunctions.remoteLocationId = rloc.getId();
			}

			SyxawFile s = Syxaw.getFile(ServerConfig.LINK_PATH);
			
			if (s != null && s.exists()) {
				
				// link the file with the available remote filesystem.
				s.setLink(rloc.getPath(), 
						new Integer(-1), 
						Boolean.valueOf(true),  
						Boolean.valueOf(true),
						true, 
						true);
			}
		}
		
		return connected;
	}

	
	/** 
	 * Set the file as linked with the current remote location file system.
	 * 
	 * @param s the file to link.
	 * @return true if the link was set, otherwise false.
	 */
	public static boolean linkToRemote(SyxawFile s) {
		
		// Without a registered remote location there is nothing to link to.
		if (locationsById.get(DessyClientFunctions.remoteLocationId) == null)
			return false;
		String remoteLocationPath = ((RemoteLocation) 
				locationsById.get(DessyClientFunctions.remoteLocationId)).getPath();
		
		if (remoteLocationPath == null)
			return false;
	
		int index;
		// Keeps the part before the first '/', e.g. "srv/obj" becomes "srv"; a leading '/' leaves
		// the path unchanged.
		if ((index = remoteLocationPath.indexOf('/')) > 0) {
			remoteLocationPath = 
				remoteLocationPath.substring(0, index);
		}
		
		return DessyClientFunctions.setLink(s, remoteLocationPath);
	}

	
	/**
	 * Links a file found in a synchronised folder with the current remote
	 * location, unless it is linked already.
	 * 
	 * @param s the file to link.
	 */
	public static void updateFile(SyxawFile s) {
		linkToRemote(s);
	}

	
	/**
	 * Sets the link of the file to an object created under <code>csad</code>,
	 * unless the file is already linked.
	 * 
	 * @param file the file to link.
	 * @param csad the target.
	 * @return true if everything would be fine, otherwise false.
	 */
	private static boolean setLink(SyxawFile file, String csad) {
		
		if (file == null || csad == null) 
			return false;
		
		// Read before the file is created below, so only files that already existed are linked as
		// containers.
		boolean createAsContainer = file.exists();
		
		try {
			if (!file.exists() && !file.createNewFile()) {
				return false;
			}
		} catch (IOException e) {
			Log.error("setLink failed to create file: " + file + ": " + e);
			e.printStackTrace();
			return false;
		}
		
		String id = file.getLink();
		
		// A file that already has a link is left as it is and still reports success.
		if (id == null) {
			CreateResponse reply;
			try {
				reply = FileTransfer.getInstance().createObjects(csad, 1);
			} catch (IOException e) {
				Log.error("setLink failed to create objects: " + e);
				e.printStackTrace();
				return false;
			}
			
			String[] uuids = reply.getObjectIds();
			Log.info("Created remote file: " + csad + "/" + uuids[0] + 
					" for " + file);
			
			// The link has the form csad + "/" + the first returned object id.
			file.setLink(csad + "/" + uuids[0], 
					new Integer(-1), 
					Boolean.valueOf(createAsContainer), 
					Boolean.valueOf(createAsContainer),
					true,
					true);
		}
		
		return true;
	}
	
	
	/**
	 * Returns the remote location if there is one, otherwise null.
	 */
	public static SearchLocation getRemoteLocation() {
		if (instance == null) {
			return null;
		}
		
		if (DessyClientFunctions.remoteLocationId == -1) return null;
		
		return (SearchLocation) DessyClientFunctions.locationsById.get(DessyClientFunctions.remoteLocationId);
	}
	
	/**
	 * Returns the local location if there is one, otherwise null.
	 * 
	 * @return the local location.
	 */
	public static SearchLocation getLocalLocation() {
		if (instance == null) {
			return null;
		}
		
		if (DessyClientFunctions.localLocationId == -1) return null;
		
		return (SearchLocation) DessyClientFunctions.locationsById.get(DessyClientFunctions.localLocationId);
	}
	
	
	
	/**
	 * Returns the Internet location if there is one, otherwise null.
	 * 
	 * @return the Internet location.
	 */
	public static SearchLocation getInternetLocation() {
		if (instance == null) {
			return null;
		}
		
		if (DessyClientFunctions.internetLocationId == -1) return null;
		
		return (SearchLocation) DessyClientFunctions.locationsById.get(DessyClientFunctions.internetLocationId);
	}
	
	
	/**
	 * Creates a new DessyClientFunctions; the extra argument is not used.
	 */
	public DessyClientFunctions(SyncMonitor monitor, byte ignored) {
		this(monitor);
	}

	/**
	 * Creates a new DessyClientFunctions which handles the Dessy client 
	 * search functionality, and makes it the static instance.
	 */
	public DessyClientFunctions(SyncMonitor monitor) {
		this.monitor = monitor;
		// The most recently constructed object becomes the one every static method uses.
		instance = this;
	}

	/**
	 * Starts Dessy in the background and registers the Internet location.
	 */
	public final void initInternetLocation() {
		
		// Launching runs in the background; the Internet location below is registered at once,
		// without waiting for it.
		ConcurrencyEngine.execute(new Runnable() {
			public void run() {
				Launcher launcher = new Launcher(monitor);

				boolean launched = false;

				try {
					launcher.launch();
					launched = true;
				} catch(FileNotFoundException e) {
					monitor.error(e.toString());
				} catch(Throwable t) {
					t.printStackTrace();
					monitor.error(t.toString());
				}
				// Set even when launching failed; until this runs, connect() records no history.
				connectionDb = new ConnectionDb();
				
				if(launched) {
					// The local location is created only after a successful launch.
					initLocalLocation();
				}

				if(monitor != null) {
					monitor.warn("Dessy initialized");
				}
				
			}
		});

		
		// The guard keeps a second call from registering another Internet location.
		if (DessyClientFunctions.internetLocationId == -1) {
			SearchLocation internetLocation = new InternetLocation();
			DessyClientFunctions.locationsByName.put(internetLocation.getName(), internetLocation);
			DessyClientFunctions.locationsById.put(Integer.valueOf(internetLocation.getId()), internetLocation);
			
			DessyClientFunctions.internetLocationId = internetLocation.getId();
			
			if (this.monitor != null) {
				internetLocation.setMonitor(this.monitor);
			}
		}
	}
	
	
	/**
	 * Attempts to access the local location (create it if it doesn't exist), and 
	 * initialise it.
	 */
	public final void initLocalLocation() {
		// An empty query with initialize set creates and registers the local location, so the
		// lookup below finds it.
		localSearch("", null, true);
		
		((SearchLocation) DessyClientFunctions.locationsById.get(DessyClientFunctions.localLocationId))
			.setMonitor(this.monitor);
	}

	/**
	 * Run a search at the named location, using the Bloom detection first.
	 * 
	 * returns true if Bloom matched and the location is connected
	 */
	public static boolean bloomSearch(String qLoc, String query, ArrayList keywords) {
		
		// An empty location name never matches.
		if (Util.isEmpty(qLoc)) {
			return false;
		}
		
		long sTime = System.currentTimeMillis();
		
		SearchLocation loc = (SearchLocation) DessyClientFunctions.locationsByName.get(qLoc);
		
		if (loc == null) {
			return false;
		}
		
		boolean answer = false;
		int chance = -1;
		
		// An empty query always counts as a match; a non-empty query with no keywords counts as a
		// miss. query must be non-null.
		if (query.length() == 0) {
			answer = true;
		} else if (keywords.size() > 0) {
			answer = loc.bloomMatch(keywords);
		}
		
		Log.debug("BloomDetect: " + keywords + ": " + answer);
		
		if (answer) {
			// A match on a disconnected location returns false without searching.
			if (!loc.isConnected()) {
				return false;
			}
			chance = loc.openPath(query);
			if (chance >= 0) {
				Log.warning("search \"" + query + "\" (" + chance + ") " +
					"completed in " + (System.currentTimeMillis() - sTime) + " ms.");
			}
			// Returns true whatever openPath returned; only non-negative results are logged.
			return true;
		}
		
		// A Bloom miss still runs a search with 0 and null, and reports false.
		chance = 0;
		loc.search(chance, null);
		Log.warning("Bloom negative, search \"" + query + "\" (" + chance + ") " +
			"completed in " + (System.currentTimeMillis() - sTime) + " ms.");

		return false;
	}

	
	/**
	 * Run a search on the local system.
	 */
	public final void searchLocal(String query, ArrayList keywords) {
		localSearch(query, keywords, false);
	}
	
	
	private static void localSearch(String query, ArrayList keywords, boolean initialize) {
		
		// Plain searches do nothing until initLocalLocation has created the local location.
		if (DessyClientFunctions.localLocationId == -1 && initialize == false)
			return;
		
		long sTime = System.currentTimeMillis();
		
		if (DessyClientFunctions.localLocationId == -1) {
			SearchLocation localLocation = new LocalLocation();
			DessyClientFunctions.locationsByName.put(localLocation.getName(), localLocation);
			DessyClientFunctions.locationsById.put(Integer.valueOf(localLocation.getId()), localLocation);
			
			DessyClientFunctions.localLocationId = localLocation.getId();
		}
		
		SearchLocation loc = (SearchLocation) DessyClientFunctions.locationsById.get(DessyClientFunctions.localLocationId);
		
		
		int result;
		// -1 ends the search without a log entry; -2 is logged as a Bloom miss with 0; other
		// negative values are not logged.
		if ((result = loc.bloomDetect(query, keywords)) == -1)
			return;
		
		if (result >= 0) {
			Log.info("local search \"" + query + "\" (" + result + ") " +
				"completed in " + (System.currentTimeMillis() - sTime) + " ms.");
		} else if (result == -2) {
			Log.info("Bloom negative, local search \"" + query + "\" (" + 0 + ") " +
				"completed in " + (System.currentTimeMillis() - sTime) + " ms.");
		}
	}

	
	/**
	 * Run a search at the Internet location.
	 */
	public static void internetSearch(String query) {

		long sTime = System.currentTimeMillis();

		// Created on demand if initInternetLocation has not run; a location created here gets no
		// monitor.
		if (DessyClientFunctions.internetLocationId == -1) {
			SearchLocation internetLocation = new InternetLocation();
			DessyClientFunctions.locationsByName.put(internetLocation.getName(), internetLocation);
			DessyClientFunctions.locationsById.put(Integer.valueOf(internetLocation.getId()), internetLocation);
			
			DessyClientFunctions.internetLocationId = internetLocation.getId();
		}
		
		SearchLocation loc = (SearchLocation) DessyClientFunctions.locationsById.get(
				DessyClientFunctions.internetLocationId);
		
		int i = loc.openPath(query);
		
		Log.info("Internet search \"" + query + "\" (" + i + ") " +
			"completed in " + (System.currentTimeMillis() - sTime) + " ms.");
	}
}
