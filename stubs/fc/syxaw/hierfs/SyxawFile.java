package fc.syxaw.hierfs;

import fc.syxaw.api.SynchronizationException;
import fc.syxaw.fs.SynchronizationEngine;

import java.io.IOException;

/**
 * Stand-in for the file-synchronisation layer's file in a hierarchy of folders: a file with a
 * name, a parent and, for a folder, children. toString is the full path.
 */
public abstract class SyxawFile extends fc.syxaw.fs.SyxawFile
{
  /**
   * The names in this folder, or null if it is not a folder.
   */
  public abstract String[] list();

  public abstract String getName();

  public abstract boolean isFile();

  /**
   * Creates this folder (its parent must exist).
   *
   * @return true if it was created.
   */
  public abstract boolean mkdir();

  /**
   * The folder this file is in, or null at the top.
   */
  public abstract SyxawFile getParentDir();

  /**
   * The file named <code>name</code> in this folder.
   */
  public abstract SyxawFile child(String name);

  /**
   * The file at <code>childPath</code> below <code>dirFile</code>.
   */
  public abstract SyxawFile createChild(SyxawFile dirFile, String childPath);

  /**
   * The file of the same store at a full path.
   */
  public abstract SyxawFile fromPath(String dirPath);

  /**
   * Moves this file into the folder <code>dirFile</code>, keeping its UID.
   */
  public abstract boolean moveTo(SyxawFile dirFile);

  public final SyxawFile getChild(String name)
  {
    return child(name);
  }

  public final SyxawFile getParentFile()
  {
    return getParentDir();
  }

  public final SyxawFile getParent()
  {
    return getParentDir();
  }

  /**
   * Links this file to an object on another phone; see fc.syxaw.fs.SyxawFile.setLink.
   */
  public final void link(String link, Integer linkVersion, Boolean dataModified,
    Boolean metaModified, boolean setData, boolean setMeta)
  {
    setLink(link, linkVersion, dataModified, metaModified, setData, setMeta);
  }

  /**
   * Synchronises this file with its link.
   *
   * @param data whether the data of files is moved (else only folders and links)
   * @param recursive whether the files below a folder are synchronised too
   */
  public final void synchronize(boolean data, boolean recursive)
    throws SynchronizationException, IOException
  {
    SynchronizationEngine.getInstance().synchronize(this, data, recursive);
  }

  /**
   * The same as synchronize.
   */
  public final void sync(boolean data, boolean recursive)
    throws SynchronizationException, IOException
  {
    synchronize(data, recursive);
  }

  /**
   * Synchronises the data of this one file with its link.
   */
  public final void syncFile() throws IOException
  {
    try
    {
      synchronize(true, false);
    }
    catch (SynchronizationException e)
    {
      throw new IOException(e.getMessage());
    }
  }
}
