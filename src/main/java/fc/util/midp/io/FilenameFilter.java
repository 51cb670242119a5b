/*
 * Callback that decides from a file path whether that file is accepted.
 */
package fc.util.midp.io;

public interface FilenameFilter {
    
    public boolean accept(final String filePath);
    
}
