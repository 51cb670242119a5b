package fc.syxaw.storage.hfsbase;

import fc.syxaw.fs.UID;
import fc.util.log.Log;
import fc.util.midp.io.File;
import fc.util.midp.io.FileNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the file-synchronisation layer's base of files kept in the phone's file system:
 * each SyxawFile stands on a local file (fc.util.midp.io.File), and the file system class of the
 * Toolkit keeps its UID and metadata.
 * <p>
 * Paths: the full path of a file is "/" + root + "/" + names, as the phone's files write it, for
 * example "/E:/Images/dessy/docs/a.txt", without a trailing "/". A path that starts with "//" is
 * below the root folder (ServerConfig.rootPath): "//docs" is "/E:/Images/dessy/docs". A path may
 * end in "?query"; the query picks a stream processor (QueryStreamFactory).
 */
public abstract class AbstractSyxawFile extends fc.syxaw.hierfs.SyxawFile
{
  protected File localFile;

  protected final AbstractFileSystem fileSystem = Toolkit.fileSystem;

  /**
   * The query part of the path, or null.
   */
  protected String query = null;

  private String path;

  private UID uid = null;

  protected AbstractSyxawFile(String path)
  {
    int q = path.indexOf('?');
    if (q >= 0)
    {
      query = path.substring(q + 1);
      path = path.substring(0, q);
    }
    this.path = fullPath(path);
    localFile = new File(this.path);
  }

  protected AbstractSyxawFile(File file)
  {
    path = fullPath(file.getPath());
    localFile = file;
  }

  protected AbstractSyxawFile(UID uid)
  {
    path = fileSystem.getPath(uid);
    if (path == null)
    {
      // Stands for an object this store does not know; it does not exist.
      Log.log("No file has UID " + uid, Log.WARNING);
      path = ServerConfig.rootPath + "/" + Config.HIDDEN_PREFIX + "-unknown-" + uid;
    }
    localFile = new File(path);
    this.uid = uid;
  }

  protected AbstractSyxawFile(fc.syxaw.fs.SyxawFile parentDir, String childPath)
  {
    this(parentDir.toString() + "/" + childPath);
  }

  /**
   * A file of this store for another local file.
   */
  protected abstract AbstractSyxawFile wrapFile(File file);

  /**
   * The full path written as this class describes: "//" expanded, slashes single, no trailing
   * slash.
   */
  static String fullPath(String path)
  {
    if (path.startsWith("//"))
    {
      path = ServerConfig.rootPath + path.substring(1);
    }
    StringBuffer sb = new StringBuffer(path.length() + 1);
    for (int i = 0; i < path.length(); i++)
    {
      char c = path.charAt(i);
      if (c != '/' || sb.length() == 0 || sb.charAt(sb.length() - 1) != '/')
      {
        sb.append(c);
      }
    }
    if (sb.length() == 0 || sb.charAt(0) != '/')
    {
      sb.insert(0, '/');
    }
    if (sb.length() > 1 && sb.charAt(sb.length() - 1) == '/')
    {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }

  public final String getFullPath()
  {
    return path;
  }

  public final String toString()
  {
    return path;
  }

  /**
   * Files are equal when their full paths are.
   */
  public final boolean equals(Object other)
  {
    return other instanceof AbstractSyxawFile && ((AbstractSyxawFile) other).path.equals(path);
  }

  public final int hashCode()
  {
    return path.hashCode();
  }

  public final String getName()
  {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public final File getNativeFile()
  {
    return localFile;
  }

  public final boolean exists()
  {
    return localFile.exists();
  }

  public final boolean isDirectory()
  {
    return localFile.isDirectory();
  }

  public final boolean isFile()
  {
    return localFile.isFile();
  }

  public final UID getUid()
  {
    if (uid == null)
    {
      uid = fileSystem.getMetadata(localFile).getMeta().uid;
    }
    return uid;
  }

  public final boolean createNewFile() throws IOException
  {
    if (localFile.exists())
    {
      return false;
    }
    if (!localFile.createFile())
    {
      throw new IOException("Cannot create " + path);
    }
    // Now that it exists its UID is kept.
    fileSystem.getMetadata(localFile);
    return true;
  }

  public final boolean mkdir()
  {
    if (!localFile.mkdir())
    {
      return false;
    }
    // The phone's file API tells a folder from a file when a File is made, so it is made anew.
    localFile = new File(path);
    fileSystem.getMetadata(localFile);
    return true;
  }

  public final void createWithUid(UID newUid) throws IOException
  {
    if (!localFile.exists())
    {
      createNewFile();
    }
    MutableForeignMeta meta = createMutableMeta();
    meta.getMeta().uid = newUid;
    fileSystem.setMetadata(localFile, meta, true);
    uid = newUid;
  }

  /**
   * A changeable copy of the metadata the file system keeps for this file.
   */
  protected final MutableForeignMeta createMutableMeta()
  {
    return new MutableForeignMeta(fileSystem.getMetadata(localFile));
  }

  public final InputStream getInputStream() throws FileNotFoundException
  {
    return openInputStream(false);
  }

  public final InputStream getLinkInputStream() throws FileNotFoundException
  {
    return openInputStream(true);
  }

  public final OutputStream getOutputStream(boolean append) throws FileNotFoundException
  {
    return openOutputStream(append, false);
  }

  public final OutputStream getLinkOutputStream(boolean append) throws FileNotFoundException
  {
    return openOutputStream(append, true);
  }

  private InputStream openInputStream(boolean link) throws FileNotFoundException
  {
    if (query != null)
    {
      // The processor gets the same file without the query.
      InputStream in = QueryStreamFactory.openInputStream(wrapFile(localFile), query, link);
      if (in != null)
      {
        return in;
      }
    }
    if (!localFile.exists())
    {
      throw new FileNotFoundException(path);
    }
    return localFile.openInputStream();
  }

  private OutputStream openOutputStream(boolean append, boolean link)
    throws FileNotFoundException
  {
    if (query != null)
    {
      OutputStream out = QueryStreamFactory.openOutputStream(wrapFile(localFile), query, link);
      if (out != null)
      {
        return out;
      }
    }
    OutputStream out = append ? localFile.openOutputStreamAt(localFile.length2(), true)
      : localFile.openOutputStream();
    if (out == null)
    {
      throw new FileNotFoundException(path);
    }
    return out;
  }

  /**
   * Moves the local file into <code>dirFile</code>; this object then stands for the new place
   * and keeps its UID. The file system's record of the path is the caller's to update.
   */
  public boolean moveTo(fc.syxaw.hierfs.SyxawFile dirFile)
  {
    getUid();
    AbstractSyxawFile target = (AbstractSyxawFile) fromPath(dirFile + "/" + getName());
    if (!localFile.renameTo(target.localFile))
    {
      return false;
    }
    path = target.path;
    localFile = new File(path);
    return true;
  }
}
