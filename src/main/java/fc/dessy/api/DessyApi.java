package fc.dessy.api;

import fc.dessy.mds.LocalMetadataSource;
import fc.dessy.querying.Query;
import fc.dessy.querying.SyncThread;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.HashSet;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Map;
import fc.util.midp.ds.Set;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Static API for accessing the Dessy file namespace, including virtual and query directories.
 * @see fc.dessy.api.VirtualDir
 **/
public class DessyApi{

    private static int refCount = 0;
    private static Map liveQueries = new HashMap(); // LiveQuerySupport -> list of query paths

    private DessyApi(){
        // Static utility class, should never be instantiated.
    }

    /** Expands a path: an /or: block becomes /operator:/or, the /and marker is dropped,
        and a leading // is replaced by the server root path. <br>
        @return null or a real file path. **/
    public static String expandPath( String f ){
	if (f == null)
	    return null;

        // replace OR-blocks with /operator:/or
        int i;
        if( ( i = f.indexOf("/or:")) > 0 ) {
            f = f.substring( 0, i ) + "/operator:/or" + f.substring( i + 4 );
        }
        if( ( i = f.indexOf("/and:")) > 0 ) {
            f = f.substring( 0, i ) + f.substring( i + 5 );
        }
	if (! f.startsWith("//")) // not a "virtual root" path
	    return f;
	// to expand it we have to:
	// - prepend server root
	return ServerConfig.rootPath + "/" + f.substring(2);
    }

    /** Tags a file.

        @param file The file to be tagged.
        @param tag The tag, in the format namespace:tag.
    */
    public static void tagFile( final SyxawFile file, final String tag ){
        if ((file == null) || (tag == null) ||
            (tag.indexOf(":") <= 0)){
            Log.log("Unable to tag with file=" + file + " tag=" + tag,
                  Log.WARNING);
            return;
        }
        final int col = tag.indexOf(':')+1;
        final String tagbits = tag.substring(col);
        addTag(file, tag.substring(0,col), tagbits);
    }

    /** Adds a tag in the given namespace to a file.
     */
    public static void addTag( final SyxawFile file, final String nstag, String tag ){
        if ((file == null) || (nstag == null) || (tag == null)){
            Log.log("Unable to tag with file=" + file + " tag=" + nstag + ":" + tag,
                  Log.WARNING);
            return;
        }
        // IndexKeeper stems the words of stemmed namespaces.
        IndexKeeper.indexFileUnder(nstag,tag,file);
        IndexKeeper.flush();
        Query.clearCaches();
        updateLiveQueries();
    }

    /**
       Returns the entries of the virtual directory under the root folder.

       @return A set of Strings, or null if the root folder is missing.
    */
    public static Set getRootQuery(){
        SyxawFile rootFile;
        if((rootFile=Syxaw.getFile(ServerConfig.rootPath)) == null ) {
            Log.log("Root folder file is null!", Log.WARNING);
            return null;
        }
        return Query.synchronizeFile(rootFile.getChild("virtual:"), null);
    }

    /** Gets the results of a query dir.
        @return A List of SyxawFiles. **/
    private static List getQueryResults( SyxawFile aQuery ){
        if (aQuery == null){
           Log.log("Null query given to getResults!", Log.WARNING);
           return new ArrayList();
        }

        return Query.queryFiles(aQuery);
    }

    /**
       Lists the files of a directory.<br>
	   @param dir SyxawFile directory object<br>
       @return A List of syxawfiles, or null if dir is null.
    */
    public static List readDir( final SyxawFile dir ){
    	if (dir == null){
           Log.log("Null dir given to readdir!", Log.WARNING);
           return null;
        }

        List res = new ArrayList();
        if (! isListable(dir))
            return res;

        if (VirtualDir.isVirtualFile(dir)){
	    // List the children of the dir, expand them.
            Set kids = getEntries(dir);
	    Iterator it = kids.iterator();
	    while (it.hasNext())
		res.add(Syxaw.getFile(dir,(String)it.next()));
            return res;
	}
        if (VirtualDir.isOrphanFile(dir))
            return getQueryResults(dir);
        if( dir.list() == null )
            return res;
        String children[] = dir.list();
        for( int i=0; i<children.length; i++ )
            res.add(Syxaw.getFile(dir, children[i]));
        return res;
    }

    /** Is this a syxawfile you can list for entries? **/
    private static boolean isListable(SyxawFile sf){
	if (sf.exists())
	    return true;
	if (VirtualDir.isVirtualFile(sf) || VirtualDir.isOrphanFile(sf))
	    return isListable(sf.getParent());
	return false;
    }

    /** Lists the names in a directory, each with "f" or "d" in front depending on
	whether it is a dir or not, and followed by a newline and its UID.
        @return A String[] with the entries, or null.
     **/
    public static String[] readDirNames(SyxawFile dir){
	if (dir == null){
           Log.log("Null dir given to readdir!", Log.WARNING);
           return null;
        }

        String[] res;
        if (! isListable(dir)){
            res = new String[0];
        }
        else if (VirtualDir.isVirtualFile(dir)){
            // List the children of the dir, expand them.
            Set kids = getEntries(dir);
            if (kids == null) // a namespace with no words yet
                return null;
            res = (String[])kids.toArray(new String[kids.size()]);
        }
        else if (VirtualDir.isOrphanFile(dir)){
            List results = getQueryResults(dir);
            if( results==null )
                return null;
            String[] list =  new String[results.size()];
            for (int i=0; i<results.size(); i++){
                list[i] = ((SyxawFile)results.get(i)).toString();
                String prefix = ServerConfig.storageRoot.toString();
                int j = list[i].indexOf(prefix);
                if (j >= 0)
                    if (j > 0)
                        list[i] = list[i].substring(0,j) + list[i].substring(j + prefix.length());
                    else
                        list[i] = list[i].substring(j + prefix.length());
            }
            res = list;
        }
        else{
            if (dir.list() == null)
                res = new String[0];
            else
                res = dir.list();
        }

        if( res == null )
            return null;

        for( int i=0; i<res.length; i++ ){
            SyxawFile child = null;
            if (VirtualDir.isOrphanFile(dir)){
                String q = null;
                if (res[i].startsWith("/"))
                    q = ServerConfig.rootPath + res[i];
                child = Syxaw.getFile(q);
            }
            else
                child = dir.getChild(res[i]);
          if (VirtualDir.isVirtualFile(child) || VirtualDir.isOrphanFile(child))
                res[i] = "d"+res[i];
            else
                res[i] = (child.isDirectory()?"d":"f")+res[i];
	  if (Log.isLoggable(Log.DEBUG))
	      Log.log("uid of "+child+": "+child.getUid().toHexString());
	  res[i] = res[i] + "\n" + child.getUid().toHexString();
        }
        return res;
    }

    /**
       Queries for timestamp
	   @param file SyxawFile object
       @return timestamp, or -1 if file is null
    */
    public static long getTimeStamp(SyxawFile file){
    	if(file == null){
   	       Log.log("Null file given to getTimeStamp!", Log.WARNING);
   	       return -1;
   	 	}
    	return Query.getTimestamp(file);
    }


    /** Gets the entries of a virtual dir.
        @return A Set of names. **/
    private static Set getEntries( SyxawFile aQuery ){
        if (aQuery == null){
           Log.log("Null file given to getEntries!", Log.WARNING);
           return new HashSet();
        }

        return Query.synchronizeFile(aQuery, null);
    }

    /**
     * Syncs the files of a query directory.
	 * @param dir SyxawFile representing a query<br>
     * @return null, or the first status message
     **/
    public static String syncFiles(SyxawFile dir, SyncMonitor sm) {
        if (dir == null){
            Log.log("Null file given to syncFiles!", Log.WARNING);
            return null;
        }

        Set res = Query.synchronizeFile(dir.getChild("sync:"), sm);
        if (res == null)
            return null;
        Iterator it = res.iterator();
        if (it.hasNext()) {
            return (String)it.next();
        }

        return null;
    }

    /** Returns true if this String is a special synchronization status or message.
    **/
    public static boolean isSyncStatus(String s){
        if (SyncThread.isStatusMessage(s))
            return true;
        if (isSyncMessage(s))
            return true;
        return false;
    }

    /** Returns true if this String is a special synchronization message.
    **/
    public static boolean isSyncMessage(String s){
	if (s.startsWith("NOT Synchronizing, file does not exist: ") ||
	    s.startsWith("NOT Synchronizing, unlinked file found: ") ||
	    s.equals("No files to synchronize.") ||
	    s.equals(SyncThread.messages[0]) ||
	    s.equals(SyncThread.messages[1]))
	    return true;
	return false;
    }


    /**
     * Syncs a list of files.
     * @param files List of files
     * @return null, or status message
     */
    public static String syncList(List files, SyncMonitor sm){
        return Query.synchronizeFiles(files, sm);
    }


    /**
       Opens the metadata of the specified file as a stream.
       @param file SyxawFile object
       @return a stream over the serialized metadata keywords, or null if error
    */
    public static InputStream openMetadata( SyxawFile file ){
        String metadata = buildMetadata(file, true);
        if( metadata == null )
            return null;
        return new ByteArrayInputStream(metadata.getBytes());
    }

    /**
       Builds the metadata text of the specified file, one vocabulary name per line
       followed by its keywords.
       @param file SyxawFile object
       @return a string serialized set of metadata keywords or null if error
    */
    private static String buildMetadata( SyxawFile file, boolean source ){
    	if(file == null){
    	    Log.log("Null file given to openMetadata!", Log.WARNING);
    	    return null;
    	 }
    	
        Set vocab = IndexKeeper.getAllWords();
        if( vocab == null ){
            return null;
        }
        UID sUID = file.getUid();
        Iterator itr = vocab.iterator();
        String name = null;
        StringBuffer metadata =
            new StringBuffer( "Metadata for file " + file );
        while( itr.hasNext() ){
            name = (String)itr.next( );
            Set posLst = IndexKeeper.lookupUidWords( sUID, name );
            if( posLst == null || posLst.size() == 0 )
                continue;
            if( metadata.length() > 0 )
                metadata.append( "\n"+name+" " );
            else{
                metadata.append( name+" " );
            }
            Iterator posItr = posLst.iterator();
            while( posItr.hasNext() ){
                metadata.append( (String)posItr.next() );
                if( posItr.hasNext() )
                    metadata.append( ' ' );
            }
        }
        metadata.append('\n');
        if (Log.isLoggable(Log.DEBUG))
            Log.log(metadata.toString().getBytes().length + " bytes of metadata.", Log.DEBUG);
        return metadata.toString();
    }

        /**
        Remove all metadata (indexed content) for the specified file from the indexing.<br/>
        @param file SyxawFile object<br/>
     */
    public static void removeIndex( SyxawFile file ) {
     	if(file == null){
    	    Log.log("Unable to remove file=" + file,
    	          Log.WARNING);
    	    return;
    	 }
    	long t = IndexKeeper.removeFile(file);
    	updateLiveQueries();
        Log.log("Indexed data of file " +file+" removed in "+ t+" msec.", Log.INFO);
    }

        /**
           Reindexes the specified file, or recrawls it if it is a directory.<br/>
           @param file SyxawFile object<br/>
         */
        public static void reindexFile( SyxawFile file ) {
            if (file == null){
            Log.log("Unable to re-index file=" + file,
              Log.WARNING);
            return;
         }
            if (file.isDirectory()) {
                Log.info("Dir changed: "+file+ " recrawling.");
                new LocalMetadataSource(file).refresh();
            } else {
                Log.info("File changed: "+file+" reindexing.");
                IndexKeeper.indexFile( file );
            }
        }


    /**
       Called for each file a synchronization has brought up to date: reindexes it.<br/>
       @param file SyxawFile object<br/>
     */
    public static void fileSynchronized( SyxawFile file ) {
        reindexFile( file );
    }

    public static void updateLiveQueries() {
        if (liveQueries.size() == 0)
            return;
        Log.log( "DessyApi updateLiveQueries" );
        Iterator i = liveQueries.entrySet().iterator();
        while( i.hasNext() ) {
            Map.Entry e = (Map.Entry)i.next();
            LiveQuerySupport liveQuerySupport = (LiveQuerySupport)e.getKey();
            ArrayList list = (ArrayList)e.getValue();
            Iterator iter = list.iterator();
            while( iter.hasNext() )
                liveQuerySupport.onQueryChanged( (String)iter.next() );
        }
    }

    public static void addLiveQuery(String queryPath, LiveQuerySupport liveQuerySupport) {
        ArrayList list = (ArrayList)liveQueries.get( liveQuerySupport );
        if( list == null )
            list = new ArrayList();
        if( !list.contains(queryPath) ) {
            list.add( queryPath );
            liveQueries.put(liveQuerySupport, list );
        }
    }
}
