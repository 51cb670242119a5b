package fc.syxaw.storage.hfsbase;

import fc.util.log.Log;
import fc.util.midp.io.File;

/**
 * Stand-in for the file-synchronisation layer's toolkit of a storage kept in the phone's file
 * system: it has the storage folder (storageDir, a hidden folder in the root folder) and brings
 * up the file system class it is given by name, which the SyxawFile objects then use.
 */
public abstract class Toolkit extends fc.syxaw.tool.Toolkit
{
  /**
   * The folder of the storage's own data: root folder + "/" + Config.HIDDEN_PREFIX.
   */
  protected static final File storageDir = new File(ServerConfig.dataDir, ServerConfig.dataSubdir);

  static AbstractFileSystem fileSystem = null;

  /**
   * Creates the storage folder and an instance of the named file system class (a subclass of
   * AbstractFileSystem with a public no-argument constructor).
   */
  protected Toolkit(String fileSystemClassName)
  {
    createStorageDir();
    try
    {
      fileSystem = (AbstractFileSystem) Class.forName(fileSystemClassName).newInstance();
    }
    catch (Exception e)
    {
      Log.log("Cannot create file system " + fileSystemClassName, Log.FATAL, e);
    }
  }

  /**
   * Creates the folders of the indexes that are missing: here the storage folder; subclasses add
   * theirs. This storage keeps metadata in the file system class's own stores, so createMeta
   * adds nothing here.
   */
  public void createIndexes(boolean createMeta)
  {
    createStorageDir();
  }

  private static void createStorageDir()
  {
    if (!storageDir.exists() && !storageDir.mkdirs())
    {
      Log.log("Can't create storage folder " + storageDir, Log.ERROR);
    }
  }
}
