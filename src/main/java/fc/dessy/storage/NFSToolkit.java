/*
 * Sets up Dessy's on-disk layout: a fixed set of index directories under the inherited storage
 * directory, a filter that hides names with the hidden prefix, and recursive deletion of the whole
 * storage directory. Constructing it registers PropertyProcessor for queries under the "dessy/"
 * prefix and then creates any missing index directories, so a fresh storage directory is ready to
 * use right after construction.
 */
package fc.dessy.storage;

import fc.syxaw.storage.hfsbase.Config;
import fc.syxaw.storage.hfsbase.QueryStreamFactory;
import fc.syxaw.storage.hfsbase.Toolkit;
import fc.util.IOUtil;
import fc.util.log.Log;
import fc.util.midp.io.File;
import fc.util.midp.io.FilenameFilter;

import java.io.IOException;

public class NFSToolkit extends Toolkit
{
  /**
   * Each index path is a directory under storageDir, which is inherited from Toolkit, and
   * createIndexes creates it.
   */
  public final static File uidIndexFile = new File(storageDir, "uiddb");
  public final static File fileNameIndexFile = new File(storageDir, "fndb");
  public final static File metadataIndexFile = new File(storageDir, "metadb");
  public final static File queryIndexFile = new File(storageDir, "qdb");
  public final static File virtualDirIndexFile = new File(storageDir, "vddb");
  public final static File forwardIndexFile = new File(storageDir, "fwdb");
  // Forward index aux files.
  public final static File wordDictFile = new File(storageDir, "wordDict");
  public final static File wordNumbersFile = new File(storageDir, "wordNumbers");
  private static File docDictFile = new File(storageDir, "docDict");
  private static File docNumbersFile = new File(storageDir, "docNumbers");
  
  
  public NFSToolkit()
  {
    super("fc.dessy.storage.FileSystem");
    // Use query property substream feature.
    QueryStreamFactory.registerProcessor("dessy/", new PropertyProcessor());
    // The false flag goes to the base class unchanged. This class's own directories are created
    // either way.
    createIndexes(false);
  }
  
  
  /**
   * Creates the index directories that don't exist yet.
   */
  public final void createIndexes(boolean createMeta)
  {
    // The base directories come first. Each index here is then checked on its own, and a failure
    // is logged without stopping the rest, so the layout can end up only partly created.
    super.createIndexes(createMeta);
    if (!uidIndexFile.exists() && !uidIndexFile.mkdirs())
    {
      Log.log("Can't create index "+uidIndexFile, Log.ERROR);
    }
    if (!fileNameIndexFile.exists() && !fileNameIndexFile.mkdirs())
    {
      Log.log("Can't create index "+fileNameIndexFile, Log.ERROR);
    }
    if (!metadataIndexFile.exists() && !metadataIndexFile.mkdirs())
    {
      Log.log("Can't create index "+metadataIndexFile, Log.ERROR);
    }
    if (!queryIndexFile.exists() && !queryIndexFile.mkdirs())
    {
      Log.log("Can't create index "+queryIndexFile, Log.ERROR); 
    }
    if (!virtualDirIndexFile.exists() && !virtualDirIndexFile.mkdirs())
    {
      Log.log("Can't create index "+virtualDirIndexFile, Log.ERROR);
    }
    // Forward index.
    if (!forwardIndexFile.exists() && !forwardIndexFile.mkdirs())
    {
      Log.log("Can't create index "+forwardIndexFile, Log.ERROR);
    }
    // docDict and docNumbers are private to this class, but they are created next to the forward
    // index just like the public word files.
    if (!docDictFile.exists() && !docDictFile.mkdirs())
    {
      Log.log("Can't create index "+docDictFile, Log.ERROR);
    }
    if (!docNumbersFile.exists() && !docNumbersFile.mkdirs())
    {
      Log.log("Can't create index "+docNumbersFile, Log.ERROR); 
    }
    if (!wordDictFile.exists() && !wordDictFile.mkdirs())
    {
      Log.log("Can't create index "+wordDictFile, Log.ERROR);
    }
    if (!wordNumbersFile.exists() && !wordNumbersFile.mkdirs())
    {
      Log.log("Can't create index "+wordNumbersFile, Log.ERROR); 
    }
  }
  
  /**
   * Gets the default flags; none are set.
   *
   * @param local Whether the file is local.
   */
  public final int getDefaultFlags(boolean local)
  {
    // Returns 0 whether or not the file is local.
    return 0;
  }
  
  // Hides files whose names start with the hidden prefix.
  static final FilenameFilter visibleFilter = new FilenameFilter()
  {
    public final boolean accept(String name)
    {
      // SyxawFile.list uses this filter to leave out names that start with the hidden prefix.
      if (name.startsWith(Config.HIDDEN_PREFIX))
      {
        return false;
      }
      return true;
    }
  };
  
  /**
   * Deletes the storage directory.
   */
  public final void cleanStorage()
  {
    if (storageDir.exists())
    {
      try
      {
        // The true argument asks for recursive deletion, so every index and stored file goes. An
        // IOException is logged and not rethrown.
        IOUtil.delete(storageDir, true);
        Log.log("Cleaned "+storageDir, Log.INFO);
      }
      catch (IOException ex)
      {
        Log.log("Cannot clean "+storageDir, Log.ERROR, ex);
      }
    }
  }
}
