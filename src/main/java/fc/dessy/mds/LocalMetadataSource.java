package fc.dessy.mds;

import fc.dessy.api.IndexKeeper;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.Stack;
import fc.util.log.Log;

/**
 * LocalMetadataSource is a metadata source that searches files under a
 * specific folder on-device and hands them to the index keeper.
 * Hidden files and folders are skipped.
 */
public class LocalMetadataSource implements MetadataSource {
    /**
     * The folder whose subtree is indexed.
     */
    private SyxawFile root = null;

    public LocalMetadataSource(final SyxawFile f) {
        root = f;
    }

    public final void refresh() {
        // Only the root's own name is checked here. Entries below are skipped by the broader '.'
        // prefix test.
        if (root.getName().startsWith(".syxaw")) {
            return; // skip .syxaw folders
        }
        if (!root.exists()) {
            Log
                    .log(
                            "Sorry, " + root + "does not exist.",
                            Log.WARNING);
            return;
        }
        // for depth first search
        final Stack folderstack = new Stack();
        // start from the root
        folderstack.push(root);
        // Popping from a stack makes this depth-first: the last folder pushed is scanned next.
        while (!folderstack.isEmpty()) {
            final SyxawFile currentFolder =
                (SyxawFile) folderstack.pop();
            final String[] files = currentFolder.list();
            for (int i = 0; i < files.length; i++) {
                final SyxawFile currentFile =
                    currentFolder.getChild(files[i]);
                // Skipped directories are never pushed, so their whole subtree is ignored.
                if (currentFile.getName().startsWith(".")) {
                    continue; // skip hidden files
                }
                // directories are added to the stack for
                // later handling
                if (currentFile.isDirectory()) {
                    folderstack.push(currentFile);
                } else if (currentFile.isFile()) {
                    // Only regular files are indexed. Entries that are neither files nor
                    // directories are ignored.
                    IndexKeeper.indexFile(currentFile);
                }
            }
        }
    }

}
