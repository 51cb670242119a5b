/*
 * A Dessy file handle over a local File. It builds new handles of its own type for children,
 * parents, paths and UIDs, lists visible entries, and reads and writes metadata through the shared
 * file system. moveTo keeps the file system's stored paths in step with a move. Metadata access
 * accepts a missing local file only when VirtualDir marks it virtual or orphaned, and checked
 * exceptions inside the metadata methods escape unchecked through sneakyThrow.
 */
package fc.dessy.storage;

import fc.dessy.api.VirtualDir;
import fc.syxaw.fs.FullMetadata;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.storage.hfsbase.AbstractSyxawFile;
import fc.syxaw.storage.hfsbase.ForeignMetadata;
import fc.syxaw.storage.hfsbase.LazyMetadata;
import fc.syxaw.storage.hfsbase.MutableForeignMeta;
import fc.util.log.Log;
import fc.util.midp.io.File;
import fc.util.midp.io.FileNotFoundException;

public class SyxawFile extends AbstractSyxawFile
{
  SyxawFile(String path)
  {
    super(path);
  }

  SyxawFile(File file)
  {
    super(file);
  }
  
  public final String[] list()
  {
    // Names starting with Config.HIDDEN_PREFIX are left out. The phone's file API ends folder
    // names with '/'; a name is given without it.
    String[] names = localFile.list(NFSToolkit.visibleFilter);
    // A null listing is returned as is. Otherwise a name such as "docs/" becomes "docs" in place.
    for (int i = 0; names != null && i < names.length; i++)
    {
      if (names[i].endsWith("/"))
      {
        names[i] = names[i].substring(0, names[i].length() - 1);
      }
    }
    return names;
  }

  SyxawFile(UID uid)
  {
    super(uid);
  }

  SyxawFile(fc.syxaw.fs.SyxawFile parentDir, String childPath)
  {
    super(parentDir, childPath);
  }

  public final fc.syxaw.fs.SyxawFile fileForUid(UID uid)
  {
    return new SyxawFile(uid);
  }

  public final fc.syxaw.hierfs.SyxawFile getParentDir()
  {
    // At the root the local file has no parent, so null is returned instead of a handle.
    final File dir = localFile.getParentFile();
    if (dir == null)
    {
      return null;
    }
    return new SyxawFile(dir);
  }
  
  public final fc.syxaw.hierfs.SyxawFile child(String name)
  {
    return new SyxawFile(this, name);
  }
  
  public final fc.syxaw.hierfs.SyxawFile createChild(fc.syxaw.hierfs.SyxawFile dirFile,
    String childPath)
  {
    return new SyxawFile(dirFile, childPath);
  }

  public final fc.syxaw.hierfs.SyxawFile fromPath(String dirPath)
  {
    return new SyxawFile(dirPath);
  }


  protected final AbstractSyxawFile wrapFile(File file)
  {
    return new SyxawFile(file);
  }
  

  /**
   * Moves this file and updates the stored paths of it and its children.
   */
  public final boolean moveTo(fc.syxaw.hierfs.SyxawFile dirFile)
  {
    // The path and child names are read before the move, because afterwards the old path no longer
    // leads to these entries.
    String oldPath = getFullPath();
    String[] fileNames = list();
    if (super.moveTo(dirFile))
    {
      FileSystem storage = (FileSystem) fileSystem;
      String newFullPath = dirFile.toString();
      storage.updatePath(getUid(), newFullPath);
      // Same for children.
      if (fileNames != null)
      {
        // Only direct children are updated. Each is looked up by its old path and re-pointed under
        // the new directory with its name and old parent path.
        for (int i = 0; i < fileNames.length; i++)
        {
          SyxawFile child = (SyxawFile)Syxaw.getFile(
            oldPath+"/"+fileNames[i]);
          storage.updatePath(child.getUid(), newFullPath,
            child.getName(), oldPath);
        }
      }
      return true;
    }
    return false;
  }
  
  public final FullMetadata getMetadata(fc.syxaw.fs.SyxawFile _file)
  {
    try
    {
      // A missing local file is accepted only for virtual or orphan files. Otherwise
      // FileNotFoundException is raised.
      if (!localFile.exists()
          && !VirtualDir.isVirtualFile((SyxawFile) _file)
          && !VirtualDir.isOrphanFile((SyxawFile) _file))
      {
        throw new FileNotFoundException(localFile+"");
      }
      ForeignMetadata meta = fileSystem.getMetadata(localFile);
      // Set the word limit given in a properties query.
      if (query != null
        && query.startsWith("dessy/properties=")
        && query.length() > "dessy/properties=".length())
      {
        // For the query "dessy/properties=20", the suffix "20" sets a word limit of 20. A bare
        // prefix sets no limit, and a non-numeric suffix makes parseInt throw, which escapes
        // unchecked.
        String querySuffix = query.substring("dessy/properties=".length());
        int limit = Integer.parseInt(querySuffix);
        if (Log.isLoggable(Log.DEBUG))
        {
          Log.log("Setting word limit to "+limit+" for "+this,
            Log.DEBUG);
        }
        meta.getMeta().setWordLimit(limit);
      }
      return new LazyMetadata(meta, this);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  public final void setMetadata(fc.syxaw.fs.SyxawFile _file, fc.syxaw.api.Metadata _metadata)
  {
    try
    {
      if (!localFile.exists()
          && !VirtualDir.isVirtualFile((SyxawFile) _file)
          && !VirtualDir.isOrphanFile((SyxawFile) _file))
      {
        throw new FileNotFoundException(localFile+"");
      }
      // The incoming metadata is assigned into a fresh record from createMutableMeta before the
      // file system stores it.
      MutableForeignMeta newMetadata = createMutableMeta();
      newMetadata.assign(_metadata);
      fileSystem.setMetadata(localFile, newMetadata, true);
      _metadata.getModTime();
      // Mirror the read-only flag on the local file.
      if (_metadata.getReadOnly())
      {
        localFile.setReadOnly();
      }
      else
      {
        localFile.setWritable();
      }
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  public final File getLocalFile()
  {
    return localFile;
  }

  // Rethrows checked exceptions that the overridden methods don't declare.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // Erasure makes this cast a no-op at run time, so the original exception propagates whether it
    // is checked or not. Callers write throw sneakyThrow(...) so the compiler sees the method end
    // there.
    throw (T) thrown;
  }
}
