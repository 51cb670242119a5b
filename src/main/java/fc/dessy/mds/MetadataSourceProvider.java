package fc.dessy.mds;

import fc.syxaw.hierfs.SyxawFile;
import fc.util.midp.LinkedList;
import fc.util.midp.ds.Iterator;

/**
 * MetadataSourceProvider keeps the registered metadata sources
 * and refreshes them.
 */
public class MetadataSourceProvider {
    private static LinkedList sources = new LinkedList();

    /**
     * Every added folder becomes a local source. Duplicates are not checked, so the same folder
     * added twice is indexed twice.
     */
    public static void addSource(final SyxawFile f) {
        sources.add(new LocalMetadataSource(f));
    }

    /**
     * Updates all metadata sources registered
     */
    public static void refreshAll() {
        // Sources are refreshed in the order they were added.
        final Iterator iter = sources.iterator();
        while (iter.hasNext()) {
            final MetadataSource src =
                (MetadataSource) iter.next();
            src.refresh();
        }
    }
}
