/*
 * Hands the file layer Dessy's own SyxawFile objects, built from a path, from a parent and child
 * path, or from a UID, plus plain FullMetadataImpl records. The UID comes from the FileSystem
 * singleton.
 */
package fc.dessy.storage;

import fc.syxaw.fs.FullMetadataImpl;
import fc.syxaw.fs.StorageProvider;
import fc.syxaw.fs.UID;
import fc.syxaw.storage.hfsbase.Toolkit;

/**
 * Storage provider for Dessy files.
 *
 */
public class NFSStorageProvider implements StorageProvider
{
  /**
   * One toolkit is shared by every provider, and constructing it creates the index directories.
   */
  private static Toolkit toolkit = new NFSToolkit();
  
  
  public final UID getUid()
  {
    return FileSystem.instance.getUid();
  }
  
  public final fc.syxaw.hierfs.SyxawFile createChild(fc.syxaw.fs.SyxawFile aFile, String childPath)
  {
    return new SyxawFile(aFile, childPath);
  }
  
  public final fc.syxaw.hierfs.SyxawFile createFile(String path)
  {
    return new SyxawFile(path);
  }
    
  public final fc.syxaw.tool.Toolkit getToolkit()
  {
    return toolkit;
  }
  
  public final fc.syxaw.fs.SyxawFile getFile(UID uid)
  {
    return new SyxawFile(uid);
  }

  public final fc.syxaw.fs.FullMetadataImpl createMetadata()
  {
    return new FullMetadataImpl();
  }
  
  
}
