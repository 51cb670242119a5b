package fc.syxaw.fs;

/**
 * Stand-in for the file-synchronisation layer's storage provider: the class named by the
 * system property <code>syxaw.storageprovider</code> that makes the SyxawFile objects of one kind
 * of storage.
 */
public interface StorageProvider
{
  /**
   * A new UID, never handed out before.
   */
  public UID getUid();

  /**
   * The file at <code>childPath</code> below <code>aFile</code>.
   */
  public fc.syxaw.hierfs.SyxawFile createChild(SyxawFile aFile, String childPath);

  /**
   * The file at a path: a full path, or one starting with "//" (below the root folder).
   */
  public fc.syxaw.hierfs.SyxawFile createFile(String path);

  public fc.syxaw.tool.Toolkit getToolkit();

  /**
   * The file that has the given UID.
   */
  public SyxawFile getFile(UID uid);

  /**
   * An empty metadata object to fill and hand to SyxawFile.setMetadata.
   */
  public FullMetadataImpl createMetadata();
}
