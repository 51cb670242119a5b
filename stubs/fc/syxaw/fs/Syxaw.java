package fc.syxaw.fs;

import fc.util.SystemProperties;
import fc.util.log.Log;

/**
 * Stand-in for the file-synchronisation layer's entry point: finds files by path or UID through
 * the storage provider named by the system property <code>syxaw.storageprovider</code>. When the
 * system property <code>syxaw.sync.serve</code> is true, this phone also answers the
 * synchronisation requests of other phones (see FileTransfer).
 */
public class Syxaw
{
  static final StorageProvider provider;

  private static final UidGenerator uidGenerator;

  static
  {
    String className = SystemProperties.getProperty("syxaw.storageprovider");
    if (className == null)
    {
      className = "fc.dessy.storage.NFSStorageProvider";
    }
    StorageProvider p = null;
    try
    {
      p = (StorageProvider) Class.forName(className).newInstance();
    }
    catch (Exception e)
    {
      Log.log("Cannot load storage provider " + className, Log.FATAL, e);
    }
    provider = p;
    uidGenerator = new UidGenerator(provider);
    if (SystemProperties.getBoolean("syxaw.sync.serve", "false"))
    {
      FileTransfer.getInstance().serve();
    }
  }

  /**
   * For a launcher that names this class as the one to start: loading it brings up the storage
   * (and the synchronisation listener when configured).
   */
  public Syxaw()
  {
  }

  /**
   * The file at a path: a full path such as "/E:/Images/dessy/a.txt", or one starting with "//"
   * (below the root folder). Null for a null path.
   */
  public static fc.syxaw.hierfs.SyxawFile getFile(String path)
  {
    if (path == null)
    {
      return null;
    }
    return provider.createFile(path);
  }

  /**
   * The file named <code>name</code> in <code>dir</code>.
   */
  public static fc.syxaw.hierfs.SyxawFile getFile(fc.syxaw.hierfs.SyxawFile dir, String name)
  {
    return provider.createChild(dir, name);
  }

  public static fc.syxaw.hierfs.SyxawFile getChild(fc.syxaw.hierfs.SyxawFile dir, String name)
  {
    return provider.createChild(dir, name);
  }

  public static fc.syxaw.hierfs.SyxawFile getChildFile(fc.syxaw.hierfs.SyxawFile dir, String name)
  {
    return provider.createChild(dir, name);
  }

  /**
   * The file that has the given UID.
   */
  public static SyxawFile getFileByUid(UID uid)
  {
    return provider.getFile(uid);
  }

  public static UidGenerator getUidGenerator()
  {
    return uidGenerator;
  }
}
