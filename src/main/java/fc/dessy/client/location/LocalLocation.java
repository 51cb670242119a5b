package fc.dessy.client.location;

import fc.dessy.DessyConfig;
import fc.dessy.api.DessyApi;
import fc.dessy.api.IndexKeeper;
import fc.dessy.indexing.RealKeywords;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.Map;

import java.io.IOException;

/**
 * Search location over this phone's own files: the same listing as RemoteLocation, read from
 * DessyApi instead of over the wire.
 */
public class LocalLocation extends LocationSkeleton {

    /** Virtual-root path ("//...") of the current listing. */
    private String currentPath = "//";

    public final String getName() {
        return "Local";
    }

    /**
     * Always available while Dessy runs on this phone.
     */
    public final boolean isConnected() {
        return true;
    }

    public final void disconnect() {
    }

    /**
     * Replaces the listing with the given directory reply, in the format RemoteLocation parses,
     * and resets the cursor to the first entry.
     */
    public final void search(int limit, String q) {
        totalCount = limit;
        dirs = new ArrayList();
        files = new ArrayList();
        RemoteLocation.parseResults(limit, q, dirs, files);
        index = 0;
        info("searchdone " + getName());
    }

    /**
     * Lists a directory or query of the local store, as the server does for a readdir.
     * 
     * @return the entry count, or -1 leaving the listing as it was when the path can't be read
     */
    public final synchronized int openPath(String path) {
        if (!path.startsWith("//"))
            path = "//" + path;
        String[] names = DessyApi.readDirNames(Syxaw.getFile(DessyApi.expandPath(path)));
        if (names == null)
            return -1;
        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            if (i > 0)
                reply.append('\n');
            reply.append(names[i]);
        }
        currentPath = path;
        search(names.length, reply.toString());
        return names.length;
    }

    /**
     * Returns the entry count when the path is opened, -1 when it is unreadable, and -2 when the
     * local Bloom filter rules it out, which also clears the listing.
     */
    public final int bloomDetect(String path, ArrayList keywords) {
        // An empty path always passes; a non-empty path with no keywords never does.
        boolean detect = path.length() == 0 || (keywords.size() > 0 && bloomMatch(keywords));
        Log.debug("[Local] BloomDetect: " + keywords + ": " + detect);
        if (detect)
            return openPath(path);
        search(0, null);
        return -2;
    }

    /**
     * Tests the keywords against the filter of the local dictionary, unless LOCAL_BLOOM is off.
     */
    public final boolean bloomMatch(ArrayList keywords) {
        if (keywords == null || keywords.size() == 0 || !DessyConfig.LOCAL_BLOOM)
            return true;
        setBloomFilter(IndexKeeper.getBloomFilter());
        return RemoteLocation.bloomMatch(keywords, bloomFilter);
    }

    /**
     * The index runs over directories first, then files; past the end, or with an empty listing,
     * it yields null.
     */
    public final String getCurrentItem() {
        if (index < 0 || index >= getResultCount())
            return null;
        return (String) (index < dirs.size() ? dirs.get(index) : files.get(index - dirs.size()));
    }

    public final boolean isInFileSection() {
        return index >= dirs.size() && files.size() > 0;
    }

    /**
     * Drops the uid line; "foo" becomes "/foo", names holding a slash are kept.
     */
    public final String toRootPath(String item) {
        String[] split = RemoteLocation.splitFirstLine(item);
        if (split != null)
            item = split[0];
        return item.indexOf('/') < 0 ? "/" + item : item;
    }

    /**
     * Drops the uid line and makes the name a virtual-root path: "/a/b" becomes "//a/b", while
     * "foo" under "//x" becomes "//x/foo".
     */
    private String toFullPath(String item) {
        String[] split = RemoteLocation.splitFirstLine(item);
        if (split != null)
            item = split[0];
        if (item.indexOf('/') >= 0)
            return item.startsWith("/") ? "/" + item : "//" + item;
        return currentPath + (currentPath.endsWith("/") ? "" : "/") + item;
    }

    private SyxawFile toFile(String item) {
        return Syxaw.getFile(DessyApi.expandPath(toFullPath(item)));
    }

    /**
     * Opens the current entry if it is a directory.
     */
    public final boolean openSelected() {
        if (index < 0 || index >= dirs.size())
            return false;
        openPath(toFullPath(getCurrentItem()));
        return true;
    }

    /**
     * Lists the parent of the current path: "//a/b" becomes "//a", and "//a" becomes "//".
     */
    public final void goUp() {
        if (currentPath.equals("//"))
            return;
        String path = currentPath;
        while (path.length() > 2 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        int slash = path.lastIndexOf('/');
        openPath(slash > 1 ? path.substring(0, slash) : "//");
    }

    /**
     * Tags the entry through DessyApi, as the server does for a tagFile request.
     */
    public final boolean createFile(String dir, String name, String fileSuffix) {
        if (dir == null || name == null || fileSuffix == null)
            return false;
        DessyApi.tagFile(toFile(dir), name + fileSuffix);
        return true;
    }

    /**
     * Fields of the current entry from the local index, read as RemoteLocation reads the server's
     * metadata reply.
     */
    public final Map getMetadata() {
        String item = getCurrentItem();
        if (item == null)
            return null;
        SyxawFile file = toFile(item);
        if (!file.exists())
            return null;
        return RemoteLocation.parseFields(new RealKeywords(false, file.getUid().toHexString()).getKeywords());
    }

    /**
     * Syncs the files of the current directory or query with their links.
     */
    public final void syncFiles() {
        sync(Syxaw.getFile(DessyApi.expandPath(currentPath)), false);
    }

    /**
     * Syncs the current entry with its link.
     */
    public final void refresh() {
        sync(toFile(getCurrentItem()), isInFileSection());
    }

    /**
     * A directory or query goes through DessyApi.syncFiles, a single file is synced at once.
     */
    private void sync(SyxawFile file, boolean single) {
        syncStartTime = System.currentTimeMillis();
        syncTarget = file;
        if (!single) {
            DessyApi.syncFiles(file, this);
            return;
        }
        try {
            file.syncFile();
            DessyApi.fileSynchronized(file);
        } catch (IOException e) {
            error(e.getMessage());
            Log.warning("Could not sync " + file + ": " + e);
            return;
        }
        warn("fakeNotify");
    }

    /**
     * Links this phone's root folder to the root of the remote location and synchronises the
     * whole tree with it.
     */
    public final void syncWith(RemoteLocation remote) {
        SyxawFile root = Syxaw.getFile(ServerConfig.ROOT_FOLDER);
        String link = remote.getPath();
        root.link(link, new Integer(-1), Boolean.TRUE, Boolean.TRUE, true, true);
        Log.info("Linked " + root + " to " + link + ", synchronising the whole tree.");
        sync(root, false);
    }
}
