/*
 * Presents a remote server's directory listings and search results as a browsable location and
 * mirrors selected remote entries into the local Syxaw file system for synchronization. connect
 * opens the DessyComms link and loads the root listing through search. It can also fetch the
 * server's Bloom filter and sync the directory tree. Later calls rely on the listing (dirs, files,
 * index) and on currentPath, which search and changeDirectory maintain. Listings arrive as
 * newline-separated text that parseResults splits into entries: the first line of an entry is a
 * path and an optional second line is a uid, which the sync methods turn into a link target via
 * comms.buildPath or otherwise obtain from the server with resolveUid. Navigation (openSelected,
 * goUp, openPath) re-reads directories from the server, while syncFiles, refresh and syncPath
 * create missing local entries, attach links and hand them to DessyApi.
 */
package fc.dessy.client.location;

import fc.dessy.DessyConfig;
import fc.dessy.api.DessyApi;
import fc.dessy.api.VirtualDir;
import fc.dessy.client.DessyClientFunctions;
import fc.dessy.client.DessyComms;
import fc.dessy.lang.Stemmer;
import fc.dessy.lang.TextLib;
import fc.syxaw.api.SynchronizationException;
import fc.syxaw.fs.Config;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.util.Util;
import fc.util.Pair;
import fc.util.StringUtil;
import fc.util.SystemProperties;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Map;
import fc.util.midp.ds.bloom.BloomFilter;
import fc.util.midp.ds.bloom.CountingBloomFilter;
import fc.util.midp.ds.bloom.Key;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Each remote location owns one DessyComms link, and every listing, navigation, metadata and
 * tagging request goes through it.
 */
public class RemoteLocation extends LocationSkeleton {
	
    /**
     * Remote directory that bare entry names are resolved against; search reassigns it from
     * comms.getCurrentDir() after every listing, and goUp edits it before re-reading.
     */
    private String currentPath;
    protected DessyComms comms = null;
    /**
     * Set only at the end of a successful connect; bloomDetect opens no path until it is true.
     */
    private boolean connected = false;
    /**
     * Used in logs and messages; connect replaces the default with the host, or host and port.
     */
    private String remoteName = "Remote";
    
    /**
     * The monitor goes into the inherited field so sync progress and the connection notice can
     * reach it; comms must know its host and port before connect is called.
     */
    public RemoteLocation(DessyComms comms, SyncMonitor mon) {
        this.monitor = mon;
        this.comms = comms;
    }
    
    public final String getName() {
        return remoteName;
    }
    
    /**
     * Replaces the listing with fresh lists that parseResults fills from the server's reply text
     * q, capped at limit entries, and moves the selection back to the first entry; a limit of 0 or
     * a null q leaves both lists empty.
     */
    public final void search(int limit, String q) {
        currentPath = comms.getCurrentDir();
        // totalCount records limit as given, even if q yields fewer entries.
        totalCount = limit;
        dirs = new ArrayList();
        files = new ArrayList();
        parseResults(limit, q, dirs, files);
        if(Log.isEnabled(Log.DEBUG))
            Log.debug("remote search results: " + dirs + ", " + files);
        index = 0;
        info("searchdone " + remoteName);
    }
    
    public final boolean connect() {
        
        String host = comms.getHost();
        String port = comms.getPort();
        
        // Example: host "srv" with port "8080" gives "srv:8080"; an empty port gives just "srv".
        if(Util.isNullOrEmpty(port))
            remoteName = host;
        else remoteName = host + ":" + port;
        
        if(! comms.connect()) {
            Log.alert("Connection failed!", "Failed to connect to "+remoteName);
            return false;
        }
        Log.info("Connected to "+remoteName);
        	
        // only display top dir
        Pair root = comms.readDir("//");
        // A null listing means the root could not be read, so the new link is closed again and
        // connect reports failure.
        if(root == null) {
            comms.disconnect();
            return false;
        }
        // The pair from readDir holds the entry count first and the raw listing text second, the
        // shape search expects.
        search(((Integer)root.getFirst()).intValue(), (String)root.getSecond());
        
        if(monitor != null)
            monitor.warn("Connected");
        	                          

        if(DessyConfig.USE_BLOOM) {
            // receive bloom filter 
            comms.send("getBloomFilter");
            // Stays null if receiving fails, which skips the filter update below and keeps
            // whatever filter was already set.
            byte[] bfData = null;
            
            try {
                bfData = comms.receiveBytes();
            } catch (IOException e) {
                Log.warning("Could not receive Bloom Filter!");
                e.printStackTrace();
            }
            
            // An empty reply, or one holding only a newline, counts as no filter from the server,
            // and the stored filter is left as it was.
            if(bfData != null && bfData.length != 0 && ! (bfData.length == 1 && bfData[0] == '\n')) {
            	
                Log.debug("Received "+bfData.length+" B Bloom filter");
                BloomFilter filter = new CountingBloomFilter();
                
                try {
                    filter.read(new DataInputStream(new ByteArrayInputStream(bfData)));
                } catch(IOException e) {
                    Log.warning("Could not deserialize Bloom Filter!");
                    e.printStackTrace();
                    // A partly read filter could rule out words this location holds.
                    filter = null;
                }
                
                Log.debug("Setting BF for "+remoteName);
                   
                // After a failed read this passes null and clears the filter, so bloomMatch then
                // lets every query through.
                setBloomFilter(filter);
            }   
        }          
            
        // sync directory tree
        if(SystemProperties.getBoolean("fc.dessy.syncdirtree", "false")) {
            // Runs only when the fc.dessy.syncdirtree system property is true; the local root
            // folder is linked to host + "/" so that local paths mirror the remote tree under it.
            SyxawFile rootDir = Syxaw.getFile(ServerConfig.ROOT_FOLDER);
            // link with the same local path as on the remote 
            String rootPath = host + "/";
            boolean exists = rootDir.exists();
            // Whether the local root already exists is passed for both Boolean arguments of link,
            // and -1 for the Integer one, the same call shape ensureMetadata uses.
            rootDir.link(rootPath, new Integer(-1), new Boolean(exists), new Boolean(exists), true, true);
            Log.log("Linked "+rootDir+" to "+rootPath, Log.INFO);
            Log.info("Root now linked to "+rootDir.getLink() + " == "+Syxaw.getFile("//").getLink());
            
            // SYNC_FLAG is switched off for the tree sync and restored after the sync returns or
            // throws one of the two caught exception types.
            boolean savedSyncFlag = Config.SYNC_FLAG;
            Config.SYNC_FLAG = false;
            
            try {
                long start = System.currentTimeMillis();
                rootDir.sync(true, true);
                Log.info("Synced directory tree in "+(System.currentTimeMillis()-start) + " ms.");
            } catch(SynchronizationException e) {
            	e.printStackTrace();
                Log.warning("Unable to sync dir tree! "+e);
            } catch (IOException e) {
            	e.printStackTrace();
            	Log.warning("Unable to sync dir tree! "+e);
			}
            Config.SYNC_FLAG = savedSyncFlag;
        }

        // Reached whenever the root listing succeeded; failures in the filter and tree steps above
        // are only logged.
        connected = true;
        return true;
    }

    public final boolean isConnected() {
    	return connected;
    }
    
    // Location-specific Bloom test
    public final boolean bloomMatch(ArrayList tagList) {
        // A null or empty tag list imposes no constraint, so it passes.
        if(tagList == null || tagList.size() == 0)
            return true;
        
        // With REMOTE_BLOOM off, every query goes to the server unfiltered.
        if(!DessyConfig.REMOTE_BLOOM) // bloom disabled
        	return true;
        
        return bloomMatch(tagList, bloomFilter);
    }
    
    /**
     * The filter test of bloomMatch, shared with LocalLocation.
     */
    static boolean bloomMatch(ArrayList tagList, BloomFilter bloomFilter) {
        // Tags combine left to right: a tag is ANDed into the result unless it is preceded by
        // "or:", in which case a hit sets the result true and a miss leaves it unchanged. Example:
        // ["a", "or:", "b"] with only b in the filter: a misses so match becomes false, "or:" sets
        // the flag, b hits, and true is returned.
        boolean match = true;
        if(bloomFilter == null)
            // default to true if no bloom filter available
            return true;
        
        Iterator i = tagList.iterator();
        boolean or = false;
        while(i.hasNext()) {
            String tag = (String) i.next();
            // A null tag is skipped without clearing a pending "or:", which then applies to the
            // next real tag.
            if(tag == null)
                continue;
            
            if(tag.equals("or:")) {
                or = true;
                continue;
            }
            
            // The filter holds the index's words, stemmed in stemmed namespaces: a tag passes as
            // given or as its stem, and a bare category ("ext:") stands for all its values.
            if(tag.endsWith(":") || bloomFilter.contains(new Key(tag.getBytes()))
                    || bloomFilter.contains(new Key(Stemmer.stem(tag).getBytes()))) {
                match = or ? true : match;
            } else {
                if(!or)
                    match = false;
            }
            // The "or:" marker affects only the one tag right after it.
            or = false;
        }
        
        return match;
    }
    
    /**
     * Closes the comms link; the current listing is kept.
     */
    public final void disconnect() {
        if(comms != null)
            comms.disconnect();
    }
    

    
    /**
     * Splits listing text into entries. A line whose first character is 'd' starts a directory and
     * any other line starts a file; that type character is dropped, and the next line is appended
     * to the entry after a newline as its uid line. Example: "dfoo\nu1\nfbar\nu2" with totalCount
     * 2 gives dirs ["foo\nu1"] and files ["bar\nu2"]. Parsing stops once totalCount entries exist.
     */
    static void parseResults(int totalCount, String results,
    								List dirs, List files) {
        // A zero count, empty text or missing target list leaves the lists untouched.
        if(totalCount == 0 || results == null || results.length() == 0 ||
        		dirs == null || files == null)
        	return;
        
        List cur = null;
        // concat is true right after an entry line, so the following line is treated as that
        // entry's continuation rather than a new entry.
        boolean concat = false;
        int lineBegin = 0;
        // Scanning starts at 1 because position 0 is read as the first line's type character; the
        // size check stops adding entries once the server's count is reached.
        for(int i = 1; i < results.length() && dirs.size() + files.size() < totalCount; i++) {
            if(results.charAt(i) == '\n') {
                if(concat) {
                    String last = (String) cur.get(cur.size()-1);
                    concat = false;
                    cur.set(cur.size()-1, last + "\n" + results.substring(lineBegin, i));
                } else if(results.charAt(lineBegin) == 'd') { 
                	// dir
                    dirs.add(results.substring(lineBegin+1, i));
                    cur = dirs;
                    concat = true;
                } else { // file
                    files.add(results.substring(lineBegin+1, i));
                    cur = files;
                    concat = true;
                }
                // next line begins after i
                lineBegin = i+1;
            }
            
        }
        // remainder is a continuation
        if(concat && lineBegin < results.length())
            // concat rest of results string
            cur.set(cur.size()-1, cur.get(cur.size()-1) + "\n" +results.substring(lineBegin));
    }
    
    /**
     * Turns a listing entry into a path the server accepts: the uid line is dropped, names
     * containing a slash become absolute under "//", and bare names are joined to currentPath.
     * Examples: "/a/b" and "a/b" both give "//a/b"; "x" under currentPath "//docs" gives
     * "//docs/x". A null entry is returned as null.
     */
    private String toFullPath(String path) {
        if(path == null)
            return path;
        String[] split = null;
        if((split = splitFirstLine(path)) != null)
            path = split[0];
        
        // "//" + path
        int slash = path.lastIndexOf('/');
        String newPath;
        if(slash >= 0) {
            newPath = path.startsWith("/") ? "/"+path : "//"+path;
        } else {
            newPath = currentPath + (currentPath.endsWith("/") ? "" : "/") + path;
        }
        
        return newPath;
    }
    
    /**
     * Directories fill the first dirs.size() index positions, so an index below that selects a
     * directory, which is then read from the server; for a selected file nothing happens and false
     * is returned.
     */
    public final boolean openSelected() {
        String item = getCurrentItem();
        boolean isDir = index < dirs.size();
        
        String path = toFullPath(item);

        if(isDir) {
            changeDirectory(path);
            return true;
        }
        return false;
    }
    
    /**
     * Synchronized, so calls to openPath on one instance run one at a time. Returns the entry
     * count reported by the server, or -1 when the directory cannot be read, in which case the
     * current listing is kept.
     */
    public final synchronized int openPath(String path) {
        if(!path.startsWith("//"))
            path = "//" + path;
        // top level dir
        Pair p;
        if((p = comms.readDir(path)) != null) {
            search(((Integer)p.getFirst()).intValue(), (String)p.getSecond());
            return ((Integer)p.getFirst()).intValue();
        }
        // else do nothing
        return -1;
    } 
    
    /**
     * Returns openPath's count when the path is empty or the keywords may be present here and the
     * location is connected. Returns -1 when detection passes but connected is false. Returns -2,
     * after emptying the listing with search(0, null), when the keywords are ruled out; a
     * non-empty path with no keywords always ends here.
     */
    public final int bloomDetect(String path, ArrayList keywords) {
        boolean detect = path.length() == 0 || (keywords.size() > 0 && bloomMatch(keywords));
        Log.debug("["+remoteName + "] BloomDetect: "+keywords+": "+detect);
        if(detect) { 
            if(connected) {
                return openPath(path);   
            } 
            return -1;

        } else {
            search(0, null);
            return -2;
        }
    }
    
    /**
     * The path is stored before reading, but search inside openPath then reassigns currentPath
     * from comms.getCurrentDir(); the elapsed time is logged even if the read fails.
     */
    private void changeDirectory(String path) {
        currentPath = path;
        long start = System.currentTimeMillis();
        openPath(path);
        Log.notice("readdir of " + path + " completed in "+(System.currentTimeMillis()-start)+" ms.");
    }
    
    /**
     * Does nothing at "//"; otherwise moves currentPath to its parent and re-reads it from the
     * server.
     */
    public final void goUp() {
        // already at root
        if(currentPath.equals("//")) 
            return;
        
        // trim any trailing slashes
        //  "//" is a special case - dont kill both
        while(currentPath.length() > 2 && currentPath.endsWith("/"))
            currentPath = currentPath.substring(0, currentPath.length()-1);
        
        int slash = currentPath.lastIndexOf('/');
        // Positions 0 and 1 belong to the "//" prefix, so only a slash beyond them names a parent.
        // Example: "//a/b/" is trimmed to "//a/b", and the slash at 3 cuts it to "//a"; from "//a"
        // the last slash is at 1, so the result is "//".
        if(slash > 1) {
            currentPath = currentPath.substring(0, slash);
        } else
            currentPath = "//";
        
        changeDirectory(currentPath);
    }
    
    /**
     * The index spans dirs first, then files: positions 0 to dirs.size()-1 map to dirs and the
     * next files.size() positions map to files. Returns null for an empty listing, a negative
     * index or an index past both lists. Example: with 2 dirs and 3 files, index 3 returns
     * files[1].
     */
    public final String getCurrentItem() {
        int res = dirs.size() + files.size();
        if((res == 0) || (index < 0))
            return null;

        boolean cont = index >= dirs.size();
        if(cont && index-dirs.size() < files.size()) 
            return (String) files.get(index-dirs.size());

        if(!cont)
            return (String) dirs.get(index);
        
        return null;
    }
    
    /**
     * Returns {path, uid line} split at the first newline, or null when there is none or it is at
     * position 0, so that callers keep the item unchanged.
     */
    static String[] splitFirstLine(String item) {
        int end;
        if((end = item.indexOf('\n')) > 0) {
            return new String[] { item.substring(0, end), item.substring(end+1) };
        } else // dont mangle anything unless theres a newline
            return null;
    }
    
    /**
     * The uid line is dropped and a bare name gets a leading slash, so "x" gives "/x"; a name that
     * already contains a slash is returned as it is.
     */
    public final String toRootPath(String item) {
        String[] split = null;
        if((split = splitFirstLine(item)) != null)
            item = split[0];
        
        int slash = item.lastIndexOf('/');
        if(slash < 0)
            return "/" + item;
        
        return item;
    }
    
    /**
     * True when the index is at or past the end of the directories and there is at least one file;
     * an index beyond the files still counts.
     */
    public final boolean isInFileSection() {
    	return (index >= dirs.size() && files.size() > 0);
    }
    
    /**
     * Resolves the uid of the server root, or returns null when the link is down.
     */
    public final String getServerName() {
        if(comms != null && comms.isConnected())
            return comms.resolveUid("//");
        
        return null;
    }
    
    /**
     * If currentPath exists locally it is synced through syncPath. Otherwise, and only when
     * VirtualDir.isOrphanFile accepts the missing entry, each listed file is created locally,
     * linked to its uid, and all of them are synced in one DessyApi.syncList call.
     */
    public final void syncFiles() {
        syncStartTime = System.currentTimeMillis();
        String path = currentPath;
        SyxawFile top;
        // existing entry selected
        if((top = Syxaw.getFile(path)).exists()) {
            syncPath(path, false);
            return;
        }
        
        // not an orphan file
        if(!VirtualDir.isOrphanFile(top))
            return;

        List fullFiles = new ArrayList();
        Iterator i = files.iterator();
        while(i.hasNext()) {
            String entry = (String) i.next();
            // Entries get the same prefix rule as toFullPath, but before the uid line is split off
            // and without joining bare names to currentPath, so "x\nu" becomes "//x\nu".
            if(entry.startsWith("/"))
                entry = "/" + entry;
            else
                entry = "//" + entry;
            
            String[] split = splitFirstLine(entry);
            String uid = null;
            if(split != null) {
                entry = split[0];
                uid = comms.buildPath(split[1]);
            } else // get uid from server 
                uid = comms.resolveUid(entry);
            
            SyxawFile file = Syxaw.getFile(entry);
            try {
                boolean dir;
                // make sure its created
                if(!((dir = file.exists()) || createEntry(file, true)))
                    Log.warning("Could not create file "+file+" for sync!");
                
                ensureMetadata(file, uid, dir);
                
                // A file whose creation failed is still added; only an IOException keeps it out of
                // the bulk sync.
                fullFiles.add(file);
            } catch (IOException e) {
                Log.warning("Error syncing "+file);
                e.printStackTrace();
            }
        }
        
        // sync files in bulk
        syncTarget = fullFiles;
        // Every file that got through the loop is synced in one request, with this location passed
        // along.
        DessyApi.syncList(fullFiles, this);
        
    }
    
    /**
     * Builds the absolute path the way toFullPath does but keeps the uid line, so syncPath can use
     * it instead of asking the server. Requires a current item. In the file section only that
     * entry is synced at once; otherwise its local children are also updated.
     */
    public final void refresh() {
        String item = getCurrentItem();
        int slash = item.lastIndexOf('/');
        String path;
        if(slash >= 0)
            path = item.startsWith("/") ? "/"+item : "//"+item;
        else
            path = currentPath + (currentPath.endsWith("/") ? "" : "/") + item;
        syncPath(path, isInFileSection());
    }
    
    /**
     * A missing local entry is created first and linked to its uid, which is taken from the path's
     * second line or resolved by the server. With onlyIfExists false, the entry's local children
     * are updated through syncTree and the sync is handed to DessyApi.syncFiles. With it true, the
     * file is synced right away with syncFile and reported through DessyApi.fileSynchronized.
     */
    private void syncPath(String path, boolean onlyIfExists) {
        syncStartTime = System.currentTimeMillis();
        
        // always absolute path
        String uid = null;
        String[] split = null;
        if((split = splitFirstLine(path)) != null) {
            path = split[0];
            uid = comms.buildPath(split[1]);
        } else // get uid from server 
            uid = comms.resolveUid(path);
        
        SyxawFile file = Syxaw.getFile(path);
        try {
            boolean dir;
            // createEntry receives the same onlyIfExists value; a failed creation is only logged
            // and the sync still proceeds.
            if(!((dir = file.exists()) || createEntry(file, onlyIfExists)))
                Log.warning("Could not create file "+file+" for sync!");
            
            ensureMetadata(file, uid, dir);
            
            if(!onlyIfExists)
                syncTree(path, true);
            
            syncTarget = file;
            
            // sync this thing
            if(!onlyIfExists)
                DessyApi.syncFiles(file, this);
            else {
                try {
                    file.syncFile();
                    DessyApi.fileSynchronized(file);
                } catch(IOException e) {
                    if(monitor != null)
                        monitor.error(e.getMessage());
                    Log.warning("Could not sync "+file+": "+e);
                    e.printStackTrace();
                    return;
                }
                // Reached only after a successful direct sync; a failed one reports to the monitor
                // and returns before this notice.
                warn("fakeNotify");
            }
                
            
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * With absolute true, as syncPath calls it, no server listing is read and only the local
     * children of path are updated. With absolute false, the remote listing is parsed: each
     * directory is created, linked and recursed into, and each file is created and linked, before
     * the same local update.
     */
    private void syncTree(String path, boolean absolute) {
        if(!path.endsWith("/"))
            path += "/";
        SyxawFile entry;
        if(!absolute) {
            Pair p = comms.readDir(path);
            int count = ((Integer)p.getFirst()).intValue();
            String serverPath = (String) p.getSecond();
            
            List dirNames = new ArrayList();
            List fileNames = new ArrayList();
            
            parseResults(count, serverPath, dirNames, fileNames);
            
            for(Iterator it = dirNames.iterator(); it.hasNext();) {
                String item = (String) it.next();
                String uid = null;
                String[] split = null;
                if((split = splitFirstLine(item)) != null) {
                    item = split[0];
                    uid = comms.buildPath(split[1]);
                } else // get uid from server 
                    uid = comms.resolveUid(path + item);
                String full =  path + item;
                entry = Syxaw.getFile(full);
                // make sure its created
                boolean dir = entry.exists();
                try {
                    // Directories are created with createEntry's flag false, and the files in the
                    // loop below with true.
                    if(!(dir || createEntry(entry, false)))
                        Log.warning("Could not create dir "+entry+" for sync!");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.error("Could not create dir "+entry+" for sync! "+e);
                }
                
                ensureMetadata(entry, uid, dir);
                
                // recursively sync directories
                syncTree(full, absolute);
            }
            
            for(Iterator it = fileNames.iterator(); it.hasNext();) {
                String item = (String) it.next();
                String uid = null;
                String[] split = null;
                if((split = splitFirstLine(item)) != null) {
                    item = split[0];
                    uid = comms.buildPath(split[1]);
                } else // get uid from server 
                    uid = comms.resolveUid(path + item);
                
                entry = Syxaw.getFile(path + item);
                boolean dir = entry.exists();
                try {
                	// make sure its created
                    if(!(dir || createEntry(entry, true)))
                        Log.warning("Could not create file "+entry+" for sync!");
                    
                } catch(IOException e) {
                    e.printStackTrace();
                }
                
                ensureMetadata(entry, uid, dir);
            }
        }
        
        // Only an existing local directory has children to update, and each child is passed to
        // DessyClientFunctions.updateFile.
        if((entry = Syxaw.getFile(path)).exists() && entry.isDirectory()) {
           String[] files = entry.list();
            if(files != null) {
                for(int i = 0; i < files.length; i++)
                    DessyClientFunctions.updateFile(Syxaw.getChild(entry, files[i]));
            }
        }
    }
    
    /**
     * Only entries without a link get one, so repeated syncs keep an existing link; the new link
     * targets uid, with the Integer -1 and the dir flag for both Boolean arguments.
     */
    private static void ensureMetadata(SyxawFile entry, String uid, boolean dir) {
        // lazy create entry if attributes nullload
        if(entry.getLink() == null)
            entry.link(uid, new Integer(-1),
                    Boolean.valueOf(dir),
                    Boolean.valueOf(dir), true, true);

    }

    /**
     * Returns false on any null argument or when the server refuses to tag the file. The name and
     * suffix are sent concatenated, and on success the normalized suffix term is added to the
     * stored filter so that later bloomMatch calls do not exclude it.
     */
    public final boolean createFile(String dir, String name, String fileSuffix) {

        if(dir == null || name == null || fileSuffix == null)
            return false;
        dir = toFullPath(dir);

        if(!comms.tagFile(dir, name + fileSuffix))
            return false;
        // The filter was fetched on connecting: the new word joins it, as the index holds it.
        String term = TextLib.normalizeTerm(fileSuffix, true, false, VirtualDir.isStemmable(name));
        // A missing filter, or a term that normalizes to null, leaves the filter unchanged.
        if(bloomFilter != null && term != null)
            bloomFilter.add(new Key(term.getBytes()));
        return true;
    }

    /**
     * Asks the server for the selected entry's fields; returns null when nothing is selected or
     * the reply cannot be received.
     */
    public final Map getMetadata() {
        String item = getCurrentItem();
        return parseMetadata(item);
    }
    
    private Map parseMetadata(String item) {
        if(item == null)
            return null;
        
        item = toFullPath(item);

        // The request names the full path without the uid line, as toFullPath builds it.
        comms.send("readMetadata " + item);
        
        String results;
        try {
            results = comms.receiveReply();
        } catch(IOException e) {
            Log.warning("Could not receive metadata for "+item);
            e.printStackTrace();
            return null;
        }
        Log.debug("Keywords for "+item+": "+results);
        return parseFields(results);
    }
    
    /**
     * The field parsing of parseMetadata, shared with LocalLocation.
     */
    static Map parseFields(String results) {
        // Field names are lines ending in ":" and keep the colon as the map key; the lines after a
        // name are joined with single spaces until the next name. The "Metadata for file" header
        // and any lines before the first name are dropped. Example:
        // "keywords:\nfoo\nbar\next:\npdf" gives {"keywords:"="foo bar", "ext:"="pdf"}.
        Map ret = new HashMap();
        String[] lines;
        if(results != null)
            lines = StringUtil.split(results, '\n');
        else
            return null;
        if(lines == null || lines.length == 0)
            return null;
        StringBuffer line = new StringBuffer();
        String top = null;
        for(int i = 0; i < lines.length; i++) {
            String cur = lines[i];
            if(cur.startsWith("Metadata for file")) // ignore
                continue;
            if(cur.endsWith(":")) { 
            	// new field name
                if(top != null) {
                    // A name followed directly by another name is stored with an empty value.
                    ret.put(top, line.toString());
                    line = new StringBuffer();
                }
                top = cur;
            } else if(top != null){
                if(line.length() > 0)
                    line.append(' ');
                line.append(cur);
            }
        }
        // The last field has no following name to flush it, so it is stored here.
        if(top != null)
            ret.put(top, line.toString());
        
        return ret;
    }
    
    /**
     * Progress reports are accepted and dropped.
     */
    public final void updateProgress(long up, long total, long down,
    							long resTotal) {
        // do nothing
    }
}
