package fc.dessy.querying;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.dessy.api.VirtualDir;
import fc.dessy.ranking.Rank;
import fc.dessy.ranking.RankMethod;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.util.Cache;
import fc.syxaw.util.LruCache;
import fc.util.ComparablePair;
import fc.util.Stack;
import fc.util.dessy.SyncMonitor;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.midp.LinkedList;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.HashSet;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Set;
import fc.util.midp.io.FileNotFoundException;

import java.util.Date;

/**
 * The query interface for your electronic library.
 */
public class Query {

  /**
   * Amount of remembered word queries (virtual folders).
   */
  private static int nSetCache = DessyConfig.CACHING ? 16 : 0;

  /**
   * Amount of remembered file listings (virtual files).
   */
  private static int nListCache = DessyConfig.CACHING ? 16 : 0;

  /**
   * Cache for word queries.
   */
  private static Cache setCache = DessyConfig.CACHING ? new LruCache(nSetCache)
      : null;

  /**
   * Cache for file listings (based on word queries).
   */
  private static Cache listCache = DessyConfig.CACHING ? new LruCache(nListCache)
      : null;

  private static String pendingRootPath = null;
  private static SyncThread fileSyncThread = null;
  /**
   * The list that synchronizeFiles last started a sync for; a call with this list polls it.
   */
  private static List syncedFiles = null;
  private static SyncThread rootSyncThread = null;

  /**
   * The key to the root metadata object (which may not exist)
   */
  private static final long rootUid = VarLongUtil
      .toLong(Syxaw.getFile(ServerConfig.ROOT_FOLDER).getUid().getValue());

  /**
   * Prevent instantiation.
   */
  private Query() {
  }

  /**
   * Exposes files matching the given word query (virtual directory). This may
   * be a list of a single virtual file or actual files. Note that resulting
   * files are determined by the priority system.
   *
   * @param query
   *          The word query (virtual directory).
   * @return A new list with the resulting files; OR the single VirtualFile and
   *         ranked (or altered?) files; OR <code>null</code>.
   */
  public static List queryFiles(SyxawFile query) {
    // Only virtual query folders are answered; any other file gives null.
    if (!VirtualDir.isOrphanFile(query)) {
      return null;
    }
    String queryStr = query.toString();
    // A cache hit returns the same list object stored earlier, keyed by the full path string.
    // Entries stay until they are evicted or clearCaches() runs.
    if (DessyConfig.CACHING && listCache.containsKey(queryStr)) {
      return (List) listCache.get(queryStr);
    }
    boolean joinWithOr = false;

    List resultlist = null;
    SyxawFile parent = null;

    String s = query.toString().substring(
        ServerConfig.ROOT_FOLDER.length() + 1);
    boolean swMetaData;
    if (s == null) {
      Log.log("Null string given to swMetadata: s=" + s,
          Log.WARNING);
      swMetaData = false;
    } else {
      swMetaData = s.startsWith("metadata:");
    }
    LinkedList ul = parseQueryPath(query);
    if (ul != null) {
      RankMethod rank = Rank.getMethod();
      rank.setQueryWords(ul);
      WordCountSet hits = new WordCountSet(rank);
      // parseQueryPath returns an empty list only when or-rollbacks reach past every word.
      if (ul.size() == 0) {
        // No folders => root
        resultlist = listFiles(Syxaw.getFile(ServerConfig.ROOT_FOLDER));
        if (DessyConfig.CACHING) {
          listCache.put(queryStr, resultlist);
        }
        return resultlist;
      }
      Iterator setFolder = ul.listIterator();
      if (setFolder.hasNext()) {
        List firstSet = (List) setFolder.next();
        // The first element is the start folder recorded by parseQueryPath; "operator:or" beside
        // it selects union with the full listing.
        parent = (SyxawFile) firstSet.get(0);
        if (firstSet.contains("operator:or")) {
          joinWithOr = true;
        }
      }

      while (setFolder.hasNext()) {
        // Each word set is intersected in a set built without the rank method, then added into the
        // ranked union hits.
        WordCountSet fresolvedHits = new WordCountSet();
        // set = everything enclosed by a single virtual folder ; we want the intersection of all those sets
        List set = (List) setFolder.next();

        boolean keepIntersect = true; // The first word initializes the intersection
        Iterator word = set.iterator();
        while (word.hasNext()) {
          String wordStr = (String) word.next();
          WordCountSet wordHits = null;
          // Add to set of good file candidates
          wordHits = IndexKeeper.queryWordCounts(wordStr);
          // @TODO disambiguate with WD.
          if (keepIntersect && fresolvedHits.size() == 0) {
            // Empty set must be initialized with first hits
            if (wordHits != null) {
              fresolvedHits.addAll(wordHits);
            }
            // Seeding happens once per set. Otherwise a word with no hits could empty the set and
            // let the next word seed it again.
            keepIntersect = false;
          } else if (wordHits != null) {
            fresolvedHits.retainAll(wordHits);
          } else {
            // this word is not found; result set is immediately zero
            fresolvedHits.clear();
          }
        }
        // Join this intersection to the global union
        hits.addAll(fresolvedHits);
      }

      if (joinWithOr) {
        // Union mode: every file under the start folder, with the folder itself first, plus all
        // hits, without restricting the hits to that folder.
        List files = listFiles(parent);
        files.addAll(resolveUids(hits));
        if (DessyConfig.CACHING) {
          listCache.put(queryStr, files);
        }
        return files;
      } else {
        // Restrict the hits to files under the parent folder
        hits = collectWordCounts(parent, hits);
        resultlist = resolveUids(hits);
        if (DessyConfig.CACHING) {
          listCache.put(queryStr, resultlist);
        }
        return resultlist;
      }
    }
    return null;
  }

  /**
   * Returns the words of the given virtual file, or starts synchronization if
   * the file is a <code>sync:</code> or <code>sync-md:</code> file.
   *
   * @param query
   *          The virtual file
   * @param monitor
   *          Monitor for a started synchronization, or <code>null</code>
   * @return A set of words or status messages; or <code>null</code>
   */
  public static Set synchronizeFile(SyxawFile query, SyncMonitor monitor) {
    if (!VirtualDir.isVirtualFile(query)) {
      return null;
    }
    String wd = query.getName();
    // A virtual-name folder lists every indexed word.
    if (VirtualDir.isVirtualName(wd)) {
      return IndexKeeper.getAllWords();
    }
    if (wd.equals("sync:")) {
      return syncFileMode(query, false, monitor);
    } else if (wd.equals("sync-md:")) {
      return syncFileMode(query, true, monitor);
    }

    SyxawFile directory = query;
    if (!VirtualDir.isVirtualFile(query)) {
      return null;
    }
    String queryStr = directory.toString();
    if (DessyConfig.CACHING && setCache.containsKey(queryStr)) {
      return (Set) setCache.get(queryStr);
    }

    String type = directory.getName();

    Set words = IndexKeeper.lookupWords(type);

    // Words of a value folder inside a query are narrowed to those occurring in the query's result
    // files.
    if (words != null && words.size() > 0) {
      directory = directory.getParentFile();
      if (VirtualDir.isOrphanFile(directory)) {
        List files = queryFiles(directory);
        if (files != null && files.size() > 0) {
          // Purge invalid words
          Set newWords = null;
          Iterator filesIt = files.iterator();
          if (filesIt != null) {
            while (filesIt.hasNext()) {
              if (newWords == null) {
                newWords = IndexKeeper
                    .lookupUidWords(((SyxawFile) filesIt.next()).getUid(), type);
              } else {
                newWords.addAll(IndexKeeper
                    .lookupUidWords(((SyxawFile) filesIt.next()).getUid(), type));
              }
            }
            // @TODO strip script
            words.retainAll(newWords);
          }
        }
      }
    }
    if (DessyConfig.CACHING) {
      setCache.put(queryStr, words);
    }
    return words;
  }

  /**
   * Starts or polls a synchronization. sync-md: syncs root metadata and only applies directly
   * under the root; sync: syncs the files of its folder or query. When a monitor is given, the
   * returned set carries no thread status.
   */
  private static Set syncFileMode(SyxawFile query, boolean mdOnly,
      SyncMonitor monitor) {
    if (Log.isEnabled(Log.DEBUG)) {
      Log.debug("Handling sync for " + query + " metadata only? "
          + mdOnly);
    }
    if (mdOnly) {
      if (isRoot(query.getParentFile())) {
        if (Log.isEnabled(Log.DEBUG)) {
          Log.debug("Parent of " + query
              + " is root, syncing root metadata");
        }
        Set retset = new HashSet();

        String ap = query.toString();
        // Repeated reads of the same path poll the running root sync. Once it reports a final
        // status, the pending state is dropped, so the next read starts a new sync.
        if (pendingRootPath != null && ap.equals(pendingRootPath)) {
          String msg = null;
          if ((msg = rootSyncThread.getStatus()) != null
              && SyncThread.isStatusMessage(msg)) {
            pendingRootPath = null;
            rootSyncThread = null;
          }
          retset.add(msg);
          return retset;
        }
        if (Log.isEnabled(Log.DEBUG)) {
          Log.debug("Parentfile " + query.getParentFile() + " is linked to: "
              + query.getParentFile().getLink());
        }
        // An unlinked root is not synchronized; messages[0] is reported instead.
        if (query.getParentFile().getLink() == null) {
          retset.add(SyncThread.messages[0]);
          return retset;
        }

        pendingRootPath = ap;
        if (Log.isEnabled(Log.DEBUG)) {
          Log.debug("Creating sync thread:");
        }
        SyncThread thread = rootSyncThread = SyncThread.syncAll(true,
            monitor);

        thread.startOrResume();
        if (monitor == null) {
          retset.add(thread.getStatus());
        }

        return retset;
      } else {
        return null;
      }
    } else {
      String ap = query.toString();
      if (Log.isEnabled(Log.DEBUG)) {
        Log.debug("not md only. ap is " + ap);
      }
      if (Log.isEnabled(Log.DEBUG)) {
        Log.debug("lastSync notfound, starting a new one.");
      }
      if (Log.isEnabled(Log.DEBUG)) {
        Log.debug("[Q sync] Synchronizing " + query);
      }
      Set retset = new HashSet();

      // Is the child `*:`?
      String wd = null;
      SyxawFile partof;

      partof = query.getParentFile();

      wd = partof.getName();
      // A virtual-name folder between the sync file and its target is skipped.
      if (VirtualDir.isVirtualName(wd)) {
        partof = partof.getParentFile();
      }

      if (!partof.exists() && VirtualDir.isOrphanFile(partof)) {
        // An or-chain that climbs back to the root stands for everything, so the whole store is
        // synced.
        if (isOrRootedAt(rootUid, partof)) {
          // Synchronize root
          Log.log("[Q] Synchronizing all files", Log.INFO);

          fileSyncThread = SyncThread.syncAll(false, monitor);
          fileSyncThread.startOrResume();
          if (monitor == null) {
            retset.add(fileSyncThread.getStatus());
          }
          return retset;
        }

        ArrayList tmp = new ArrayList();
        // Copied into a new list, so the sync thread does not receive the list stored in
        // listCache. A query that does not parse gives null and adds nothing.
        List found = queryFiles(partof);
        if (found != null) {
          tmp.addAll(found);
        }
        if (tmp.size() > 0) {
          // Sync all resolved files
          if (((fc.syxaw.fs.SyxawFile) tmp.get(0))
              .getLink() == null) {
            retset.add("NOT Synchronizing, unlinked file found.");
          } else {
            fileSyncThread = SyncThread.syncFiles(tmp, monitor);
            fileSyncThread.startOrResume();
            if (monitor == null) {
              retset.add(fileSyncThread.getStatus());
            }
            return retset;
          }
        } else {
          Log.log("No files to synchronize.", Log.INFO);
          retset.add("No files to synchronize.");
        }
      } else if (partof.exists()) {
        // @TODO sync: for files and folders
        if (isRoot(partof)) {
          fileSyncThread = SyncThread.syncAll(false, monitor);
          fileSyncThread.startOrResume();
          if (monitor == null) {
            retset.add(fileSyncThread.getStatus());
          }
          return retset;
        }

        ArrayList tmp = new ArrayList();
        tmp.addAll(listFiles(partof));
        Log.debug("Files of " + partof + " ("
            + tmp.size() + "): " + tmp);
        // listFiles puts partof itself first, so the link check below applies to the folder.
        if (tmp.size() > 0) {
          // Sync all resolved files
          if (((fc.syxaw.fs.SyxawFile) tmp.get(0))
              .getLink() == null) {
            Log.warning("NOT Synchronizing, unlinked file found.");
            retset.add("NOT Synchronizing, unlinked file found.");
          } else {
            fileSyncThread = SyncThread.syncFiles(tmp, monitor);
            fileSyncThread.startOrResume();
            if (monitor == null) {
              retset.add(fileSyncThread.getStatus());
            }
            return retset;
          }
        } else {
          Log.log("No files to synchronize.", Log.INFO);
          retset.add("No files to synchronize.");
        }
      }
      return retset;
    }
  }

  /**
   * Attempts to synchronize the given files.
   * 
   * @param files
   *          The list of files.
   * @return The status message; usually the status of the sync started (call
   *         again with the same list to obtain an update.) A message may indicate an error.
   */
  public static String synchronizeFiles(List files, SyncMonitor monitor) {
    if (Log.isEnabled(Log.DEBUG)) {
      Log.debug("[Q sync] Synchronizing " + files);
    }
    // The first missing or unlinked file aborts the whole request with its message.
    Iterator iterator = files.iterator();
    while (iterator.hasNext()) {
      SyxawFile file;
      if (!(file = (SyxawFile) iterator.next()).exists()) {
        return "NOT Synchronizing, file does not exist: "
            + file;
      } else if (file.getLink() == null) {
        return "NOT Synchronizing, unlinked file found: "
            + file;
      }
    }
    if (files.size() > 0) {
      // Sync all resolved files
      // A thread left by an earlier, finished sync, or busy with other files, is given these.
      if (fileSyncThread == null || files != syncedFiles
          || SyncThread.isStatusMessage(fileSyncThread.getStatus())) {
        syncedFiles = files;
        ArrayList files2 = new ArrayList();
        files2.addAll(files);
        fileSyncThread = SyncThread.syncFiles(files2, monitor);
        fileSyncThread.startOrResume();
      }
      String msg = fileSyncThread.getStatus();
      if (SyncThread.isStatusMessage(msg)) {
        fileSyncThread = null;
      }
      return msg;
    } else {
      Log.log("No files to synchronize.", Log.INFO);
      return "No files to synchronize.";
    }
  }

  /**
   * Gives a change stamp for a virtual file or folder, or -1 when nothing applies. It is the
   * largest of the index word counter after each word lookup and the modification times of the
   * root or start folder; counts and times share one maximum.
   */
  public static long getTimestamp(SyxawFile query) {
    String wd = query.getName();
    if (wd.equals("sync-md:") || wd.equals("sync:")) {
      // Sync files always report the current time, so every read sees them as changed.
      return new Date().getTime();
    }
    long time = -1;
    SyxawFile systemQueryTargetFile = null;
    long queryTime = -1;
    LinkedList ul = null;
    if (VirtualDir.isVirtualFile(query) && !VirtualDir.isVirtualName(wd)) {
      // The result is discarded; the lookup precedes getWordCount(), which is read as the stamp.
      IndexKeeper.lookupWords(wd);
      // Time of file listing is time when last word occurred
      queryTime = IndexKeeper.getWordCount();
      query = query.getParentFile();
    }
    wd = query.getName();
    if (VirtualDir.isVirtualName(wd)) {
      query = query.getParentFile();
    }
    if (VirtualDir.isOrphanFile(query)) {
      ul = parseQueryPath(query);
    }
    if (ul != null) {
      if (ul.size() == 0) {
        // Timestamp of folder is timestamp of root metadata
        try {
          time = Syxaw.getFile(ServerConfig.ROOT_FOLDER).getMetadata().getModTime();
        } catch (FileNotFoundException e) {
          Log.logException("File " + ServerConfig.ROOT_FOLDER
              + " does not exist, cannot get timestamp!", Log.WARNING, e);
        }
        if (time > queryTime) {
          queryTime = time;
        }
      } else {
        Iterator setFolder = ul.listIterator();
        // The first entry holds the starting folder of the query
        List firstSet = null;
        if (setFolder.hasNext()) {
          firstSet = (List) setFolder.next();
          systemQueryTargetFile = (SyxawFile) firstSet.get(0);
          try {
            time = systemQueryTargetFile.getMetadata().getModTime();
          } catch (FileNotFoundException e) {
            Log.logException("File " + systemQueryTargetFile
                + " does not exist, cannot get timestamp!", Log.WARNING, e);
          }
          if (time > queryTime) {
            queryTime = time;
          }
        }
        while (setFolder.hasNext()) {
          // set = everything enclosed by a single virtual folder ; we want the intersection of all those sets
          List set = (List) setFolder.next();
          Iterator word = set.iterator();
          while (word.hasNext()) {
            String wordStr = (String) word.next();

            // Add to set of good file candidates
            IndexKeeper.queryWordCounts(wordStr);

            time = IndexKeeper.getWordCount();
            if (time > queryTime) {
              queryTime = time;
            }
          }
        }
      }
    }
    return queryTime;
  }

  /**
   * Parses the given query path into word arrays.
   *
   * @param virtualQueryFile
   *          The constructed virtual query file.
   * @return Expanded query, as a list of lists of strings; or <code>null</code>
   *         if the query is malformed.
   */
  private static LinkedList parseQueryPath(SyxawFile virtualQueryFile) {
    String path = virtualQueryFile.toString();
    // Backslashes are normalized first, so the separator search below sees only '/'.
    path = path.replace('\\', '/');
    String root = ServerConfig.ROOT_FOLDER;
    // ROOT_FOLDER may or may not end in '/', so the separator is skipped only when it is absent.
    // For example, root "/r" and path "/r/x" leave "x".
    path = path.substring(root.length() + (root.endsWith("/") ? 0 : 1));
    path = clipUmbrella(path);

    // Element 0 holds the start folder, optionally followed by "operator:or"; each later element
    // is one word set. queryFiles and getTimestamp read this layout.
    LinkedList pathLinks = new LinkedList(); // List of lists of words !!!
    ArrayList subFolder = new ArrayList();
    pathLinks.add(subFolder);
    List topFolder = new ArrayList();
    pathLinks.add(topFolder);
    boolean afterOr = false;

    boolean rootGiven = false;
    SyxawFile currentDirectory = Syxaw.getFile(root);
    while (path != null) {
      int fsPos = -1;
      // Every component reached here must be followed by '/'. A missing or leading separator makes
      // the whole query malformed and returns null.
      if ((fsPos = path.indexOf('/')) > 0) {
        String segment = path.substring(0, fsPos);
        path = path.substring(fsPos + 1);
        SyxawFile targetFile = Syxaw.getChildFile(currentDirectory, segment);
        // Existing physical folders are descended into; the first missing component starts the
        // virtual part of the path.
        if (targetFile.exists()) {
          currentDirectory = targetFile;
          continue;
        }
        // Just leave root
        if (!rootGiven) {
          // Only the deepest existing folder is recorded as the start folder, and only once.
          subFolder.add(currentDirectory);
          rootGiven = true;
        }
        // Then extract file or folder name
        // @TODO file words
        if (!VirtualDir.isVirtualFile(targetFile)) {
          Log.log("Apparently \"" + targetFile + "\" is not a virtual directory!", Log.WARNING);
          return null;
        }
        // Folder name
        fsPos = -1;
        String name;
        if ((fsPos = path.indexOf('/')) > 0) {
          name = path.substring(0, fsPos);
          path = path.substring(fsPos + 1);
        } else {
          name = path;
          path = null;
        }
        // Separate words by operators
        name = new StringBuffer().append(segment).append(name).toString();
        if (name.equals("operator:or")) {
          if (!afterOr) {
            ArrayList pv = new ArrayList();
            // An or before any word marks the start set instead. This makes queryFiles unite the
            // hits with the full listing of the start folder.
            if (topFolder.size() == 0) {
              if (!subFolder.contains("operator:or")) {
                subFolder.add("operator:or");
              }
            } else {
              // An or opens a new word set holding all but the last word of the current set. So
              // w1/w2/or/w3 yields the sets [w1, w2] and [w1, w3], whose results queryFiles later
              // unites.
              for (int i = 0; i < topFolder.size() - 1; i++) {
                pv.add(topFolder.get(i));
              }
              topFolder = pv;
              pathLinks.add(pv);
            }
          } else {
            // >=2 operators in a row => rollback
            if (topFolder.size() == 0) {
              Log.log("Trying to or deeper than root!", Log.ERROR);
              return null;
            }
            // A second or in a row drops one more word from the set opened by the first or,
            // widening the alternative by one level.
            topFolder.remove(topFolder.size() - 1);
            // Equally, buffer one level higher again
            if (topFolder.size() == 0) {
              if (subFolder.size() == 0) {
                return new LinkedList();
              }
              if (!subFolder.contains("operator:or")) {
                subFolder.add("operator:or");
              }
            }
          }
          // Remembered so that a directly following or is handled as a rollback rather than
          // opening another set; any word resets it.
          afterOr = true;
        } else {
          topFolder.add(name);
          afterOr = false;
        }
      } else {
        Log.log("Path \"" + path
            + "\" is missing a file separator!!!", Log.ERROR);
        return null;
      }
    }
    return pathLinks;
  }

  /**
   * Restricts the given word hits to the files enclosed by the given folder.
   *
   * @param dir
   *          The given Syxaw folder.
   * @param hits
   *          The existing word hits
   * @return The restricted hits; or <code>null</code> if the folder is not a
   *         directory.
   */
  private static WordCountSet collectWordCounts(SyxawFile dir, WordCountSet hits) {
    if (!dir.isDirectory()) {
      return null;
    }
    // Every file lies under the root, so no walk is needed.
    if (isRoot(dir)) {
      return hits;
    }
    WordCountSet fref = new WordCountSet();
    // Iterative depth-first walk. Unlike listFiles, it does not skip names starting with ".".
    Stack stf = new Stack();
    stf.push(dir);
    while (!stf.isEmpty()) {
      dir = (SyxawFile) stf.pop();
      // @TODO Syxaw: this call may slow down quite a lot
      String[] chlds = dir.list();
      for (int i = 0; i < chlds.length; i++) {
        SyxawFile chld = dir.getChild(chlds[i]);
        if (chld.isDirectory()) {
          stf.push(chld);
        } else {
          fref.addId(VarLongUtil.toLong(chld.getUid()
              .getValue()));
        }
      }
    }
    // Keep only the hits found under the folder
    hits.retainAll(fref);
    return hits;
  }

  /**
   * Lists all files enclosed by the given folder.
   *
   * @param folder
   *          The folder file
   * @return The resulting files
   */
  private static List listFiles(SyxawFile folder) {
    if (!folder.isDirectory()) {
      return null;
    }
    List files = new ArrayList();
    // The folder itself is the first entry; syncFileMode checks its link through tmp.get(0).
    files.add(folder);
    SyxawFile dir = folder;
    // @TODO Syxaw: this call may slow down quite a lot
    Stack stf = new Stack();
    stf.push(dir);
    while (!stf.isEmpty()) {
      dir = (SyxawFile) stf.pop();
      String[] chlds = dir.list();
      for (int i = 0; i < chlds.length; i++) {
        SyxawFile chld = dir.getChild(chlds[i]);
        // Dot-named entries are skipped, including whole dot-named subtrees.
        if (!chld.getName().startsWith(".")) {
          if (chld.isDirectory()) {
            stf.push(chld);
          } else {
            files.add(chld);
          }
        }
      }
    }
    return files;
  }

  /**
   * Resolves the UIDs in the given hits into files.
   *
   * @param hits
   * @return The files of the hits; or <code>null</code> if no hits were given.
   */
  private static List resolveUids(WordCountSet hits) {
    if (hits == null) {
      return null;
    }
    // Resolve hits into real file
    if (Log.isEnabled(Log.DEBUG)) {
      Log.debug("UIDs: " + hits);
    }
    Iterator hitIt = hits.iterator();
    List files = new ArrayList();
    // @TODO not all UIDs could be retrieved
    while (hitIt.hasNext()) {
      // Each hit is a pair whose first element is the file UID as a Long.
      ComparablePair fHitEntry = (ComparablePair) hitIt
          .next();
      SyxawFile file = (SyxawFile) Syxaw
          .getFileByUid(UID.fromValue(VarLongUtil.fromLong(((Long) fHitEntry
              .getFirst()).longValue())));
      if (Log.isEnabled(Log.DEBUG)) {
        Log.debug(file + ": " + fHitEntry);
      }
      files.add(file);
    }
    return files;
  }

  /**
   * Checks if the given file is a root metadata object.
   */
  private static boolean isRoot(SyxawFile file) {
    if (!file.exists()) {
      return false;
    }
    if (VarLongUtil.toLong(file.getUid().getValue()) == rootUid) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether vd is an or that climbs back to the root folder. For example, in
   * root/word:/a/operator:/or the word "a" is matched by the or and the walk ends at root, so the
   * result is true.
   */
  private static boolean isOrRootedAt(long rootUID, SyxawFile vd) {
    String wd = new StringBuffer().append(vd.getParentFile().getName())
        .append(vd.getName()).toString();
    SyxawFile parent = vd.getParentFile().getParentFile();
    if (!wd.equals("operator:or")) {
      return false;
    }
    // rootPos counts ors not yet matched by a word. It starts at 1 for vd itself; each further or
    // adds one, and each word pair consumes one.
    int rootPos = 1;
    // Just continuously look if the parent is an operator, and so on
    while (!parent.exists()) {
      // It may be a virtual value (which implies that we're at the top of the tree)
      if (!VirtualDir.isOrphanFile(parent)) {
        Log.log("ERROR: "
            + parent + " is not physical or VirtualValue!!!",
            Log.WARNING);
        return false;
      }
      SyxawFile grandParent = parent.getParentFile();
      wd = new StringBuffer().append(grandParent.getName()).append(parent.getName())
          .toString();
      if (wd.equals("operator:or")) {
        rootPos++;
      } else if (rootPos == 0) {
        break;
      } else {
        rootPos--;
      }
      parent = grandParent.getParentFile();
      // We also do not want to be caught by an embedding virtual folder
      if (VirtualDir.isVirtualName(parent.getName())) {
        parent = parent.getParentFile();
      }
    }
    if (VarLongUtil.toLong(parent.getUid().getValue()) == rootUID) {
      return true;
    }
    return false;
  }

  /**
   * Clips the umbrella off, if present.
   *
   * @param path
   * @return The path without the umbrella; or <code>null</code> if no path was
   *         given.
   */
  private static String clipUmbrella(String path) {
    // @TODO consider having a graph, not a list
    if (path == null) {
      Log.log("Null string given to clipUmbrella: s=" + path,
          Log.WARNING);
      return null;
    }
    int clipoff = 0;
    if (path.startsWith("virtual:")) {
      clipoff = "virtual:".length();
    } else if (path.startsWith("metadata:")) {
      clipoff = "metadata:".length();
    }
    if (clipoff > 0) {
      // Also drops the separator after the umbrella: "virtual:/word:/a" becomes "word:/a".
      clipoff++; // path separator
    }
    return path.substring(clipoff);
  }

  /**
   * Clears all cached data.
   */
  public static void clearCaches() {
    if (!DessyConfig.CACHING) {
      return;
    }
    listCache.clear();
    setCache.clear();
  }
}
