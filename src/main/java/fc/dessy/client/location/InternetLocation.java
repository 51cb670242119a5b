package fc.dessy.client.location;

import fc.dessy.api.DessyApi;
import fc.dessy.mds.GoogleAPI;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Search location over the web search of GoogleAPI: the result titles are listed as files, and
 * syncing downloads the result pages into the local store, where they are indexed.
 */
public class InternetLocation extends LocationSkeleton {

    /** URLs and descriptions of the listed results, by the position of their titles in files. */
    private List urls = new ArrayList();
    private List descriptions = new ArrayList();

    public final String getName() {
        return "Internet";
    }

    /**
     * The web has no connection of its own to open or close.
     */
    public final boolean isConnected() {
        return true;
    }

    public final void disconnect() {
    }

    /**
     * Lists the first limit results of the web query q; a null query clears the listing.
     */
    public final synchronized void search(int limit, String q) {
        dirs = new ArrayList();
        files = new ArrayList();
        urls = new ArrayList();
        descriptions = new ArrayList();
        if (q != null) {
            // GoogleAPI refills the same lists on every search, so the results are copied.
            ArrayList results = GoogleAPI.search(q);
            List resultUrls = (List) results.get(1);
            List titles = (List) results.get(2);
            List texts = (List) results.get(3);
            for (int i = 0; i < titles.size() && i < limit; i++) {
                files.add(titles.get(i));
                urls.add(resultUrls.get(i));
                descriptions.add(i < texts.size() ? texts.get(i) : null);
            }
        }
        totalCount = files.size();
        index = 0;
        info("searchdone " + getName());
    }

    /**
     * Runs the query on the web and lists the result titles.
     * 
     * @return the number of results
     */
    public final int openPath(String query) {
        search(Integer.MAX_VALUE, query);
        return totalCount;
    }

    /**
     * The web has no Bloom filter, so every query is run.
     */
    public final int bloomDetect(String query, ArrayList keywords) {
        return openPath(query);
    }

    public final boolean bloomMatch(ArrayList keywords) {
        return true;
    }

    public final String getCurrentItem() {
        if (index < 0 || index >= files.size())
            return null;
        return (String) files.get(index);
    }

    public final boolean isInFileSection() {
        return files.size() > 0;
    }

    /**
     * Titles are shown as they are.
     */
    public final String toRootPath(String item) {
        return item;
    }

    /**
     * Results have no directories to open.
     */
    public final boolean openSelected() {
        return false;
    }

    public final void goUp() {
    }

    /**
     * Web results are not tagged.
     */
    public final boolean createFile(String dir, String name, String fileSuffix) {
        return false;
    }

    /**
     * Returns the URL and description of the current result.
     */
    public final Map getMetadata() {
        if (getCurrentItem() == null)
            return null;
        Map metadata = new HashMap();
        metadata.put("URL:", urls.get(index));
        metadata.put("Description:", descriptions.get(index));
        return metadata;
    }

    /**
     * Downloads every listed result page into the local store.
     */
    public final void syncFiles() {
        for (int i = 0; i < urls.size(); i++)
            download((String) urls.get(i));
    }

    /**
     * Downloads the current result page into the local store.
     */
    public final void refresh() {
        if (getCurrentItem() != null)
            download((String) urls.get(index));
    }

    /**
     * Stores the page at url in the root folder, under a name made of the URL, and has it
     * indexed. Each stored page is reported to the monitor with warn.
     */
    private void download(String url) {
        syncStartTime = System.currentTimeMillis();
        StringBuffer name = new StringBuffer();
        for (int i = url.indexOf("//") + 2; i < url.length(); i++) {
            char c = url.charAt(i);
            name.append(Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)
                    || c == '.' || c == '-' ? c : '_');
        }
        SyxawFile file = Syxaw.getFile(Syxaw.getFile(ServerConfig.ROOT_FOLDER), name.toString());
        syncTarget = file;
        HttpConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        long bytes = 0;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ, true);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                error("Could not download " + url + ": " + connection.getResponseCode());
                return;
            }
            in = connection.openInputStream();
            if (!file.exists())
                createEntry(file, true);
            out = file.getOutputStream(false);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                bytes += read;
            }
        } catch (IOException e) {
            Log.warning("Could not download " + url + ": " + e);
            error("Could not download " + url);
            return;
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        DessyApi.reindexFile(file);
        warn("Downloaded " + url + " (" + bytes + " B)");
    }
}
