package fc.syxaw.storage.hfsbase;

import fc.util.SystemProperties;
import fc.util.midp.io.File;

/**
 * Stand-in for the file-synchronisation layer's server settings, all derived from the system
 * property <code>syxaw.rootfolder</code> (default "E:/Images/dessy", as the Launcher sets).
 * Paths are written as AbstractSyxawFile describes: "/E:/Images/dessy".
 */
public class ServerConfig
{
  /**
   * The root folder as configured, for example "E:/Images/dessy".
   */
  public static final String rootFolder;

  /**
   * The full path of the root folder, for example "/E:/Images/dessy"; "//" stands for it.
   */
  public static final String rootPath;

  /**
   * The same full path: the root folder's SyxawFile has this toString.
   */
  public static final String ROOT_FOLDER;

  /**
   * The path of the file synchronised when everything is: the root folder.
   */
  public static final String ROOT;

  /**
   * The full path of the stored files, which a full path of a file starts with.
   */
  public static final String storageRoot;

  /**
   * The root folder as a local file.
   */
  public static final File dataDir;

  /**
   * The name of the storage's own folder in dataDir.
   */
  public static final String dataSubdir = Config.HIDDEN_PREFIX;

  /**
   * The folder of objects made for other phones (FileTransfer.createObjects); a phone that has
   * it links it to the root folder of the phone it connects to.
   */
  public static final String LINK_PATH;

  static
  {
    String folder = SystemProperties.getProperty("syxaw.rootfolder");
    rootFolder = folder != null ? folder : "E:/Images/dessy";
    rootPath = AbstractSyxawFile.fullPath(rootFolder);
    ROOT_FOLDER = rootPath;
    ROOT = rootPath;
    storageRoot = rootPath;
    dataDir = new File(rootPath);
    LINK_PATH = rootPath + "/linked";
  }
}
