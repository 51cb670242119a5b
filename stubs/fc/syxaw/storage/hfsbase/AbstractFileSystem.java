package fc.syxaw.storage.hfsbase;

import fc.syxaw.fs.UID;
import fc.util.midp.io.File;

/**
 * Stand-in for the file-synchronisation layer's base of a storage provider's file system class
 * (the class a Toolkit is given by name): it keeps, for each local file, its UID and its
 * metadata record.
 */
public abstract class AbstractFileSystem
{
  /**
   * A new UID, never handed out before.
   */
  public abstract UID getUid();

  /**
   * The record of a file. A file with none yet gets a new one with a new UID (kept once the file
   * exists).
   */
  public abstract ForeignMetadata getMetadata(File file);

  /**
   * Keeps a changed record of a file (its UID may be a new one).
   *
   * @param create whether a file with no record yet gets this one
   */
  public abstract void setMetadata(File file, MutableForeignMeta meta, boolean create);

  /**
   * The full path of the file with the given UID, or null.
   */
  public abstract String getPath(UID uid);
}
