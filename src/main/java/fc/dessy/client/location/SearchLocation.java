package fc.dessy.client.location;

import fc.util.dessy.SyncMonitor;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Map;

/**
 * Extends SyncMonitor so a location can be passed as the monitor of its own syncs, as
 * RemoteLocation does with DessyApi.
 */
public interface SearchLocation extends SyncMonitor {
    
    /**
     * Returns the id this location is registered under in DessyClientFunctions.locationsById.
     */
    public int getId();
    
    public int getTotalCount();
    
    public boolean isConnected();
    
    public void disconnect();
    
    public boolean tagEntry(String field, String word);
    
    /**
     * In RemoteLocation, a "//" prefix is added when missing and the entry count is returned, or
     * -1 when the directory can't be read.
     */
    public int openPath(String rmtLocPath);

    /**
     * In RemoteLocation, returns the entry count, -1 when not connected or unreadable, or -2 when
     * the Bloom filter rules the path out.
     */
    public int bloomDetect(String rmtLocPath, ArrayList keywords);
    
    /**
     * Returns the name of this location
     * 
     * @return the name of this location
     */
    public String getName();
    
    /**
     * Sets the <Code>SyncMonitor</Code> to use while syncing
     * 
     * @see SyncMonitor
     * 
     * @param m the monitor to use
     */
    public void setMonitor(SyncMonitor m);
    
    /**
     * Loads the given search results into this location.
     */
    public void search(int limit, String q);
    
    /**
     * Whether the location has no entries to show
     * 
     * @return true if the current listing is empty
     */
    public boolean isEmpty();
    
    /**
     * Opens the current item if it is a directory
     * 
     * @return true if a directory was opened
     */
    public boolean openSelected();
    
    /**
     * Returns true if a query is in progress
     * 
     * @return true if some thread is searching in this location, but not done
     */
    public boolean isRunning();
    
    /**
     * Returns the current item
     */
    public String getCurrentItem();
    /**
     * Whether the pointer is in the file section
     */
    public boolean isInFileSection();
    
    /**
     * Parses the full path to get the root location path
     * @param nextItem the item to parse
     */
    public String toRootPath(String nextItem);
    
    /**
     * Goes up one level in the directory structure
     * Should be navigated as if from a standard root file system
     */
    public void goUp();
    
    /**
     * Returns the number of entries in the current location
     * 
     * @return number of entries
     */
    public int getResultCount();
    
    /**
     * Gets the current pointer coordinate
     * 
     * @return current file pointer token
     */
    public int getIndex();
    
    /**
     * Moves the next item pointer to the specified index
     */
    public void setIndex(int index);
    
    /**
     * Returns the number of entries scrolled away above the first row shown
     * 
     * @return the scroll offset
     */
    public int getScrollOffset();
 
    /**
     * Sets the number of entries scrolled away above the first row shown
     * 
     * @param offset the new scroll offset
     */
    public void setScrollOffset(int offset);

    /**
     * Moves the pointer to the next entry; false when it is at the last one
     */
    public boolean selectNext();
    
    public boolean selectPrevious();
    
    /**
     * Directory entries come before files in the index used by getCurrentItem and setIndex.
     */
    public List getDirs();
    
    public List getFiles();
    
    /**
     * Returns a mapping of metadata for the current entry
     * Returns null if no such thing exists 
     */
    public Map getMetadata();
    
    /**
     * Syncs the entries in the file cache
     *
     */
    public void syncFiles();
    
    /**
     * Syncs the current item in the background
     */
    public void requestSync();
    
    /**
     * Syncs the current item
     *
     */
    public void refresh();
    /**
     * Uses the Bloom filter to test whether the keywords may match
     */
    public boolean bloomMatch(ArrayList keywords);
    
    
}
