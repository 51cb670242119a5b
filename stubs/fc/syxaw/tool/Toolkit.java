package fc.syxaw.tool;

/**
 * Stand-in for the file-synchronisation layer's toolkit of a storage provider: what the provider
 * needs besides its files.
 */
public abstract class Toolkit
{
  /**
   * The flags a new file's metadata starts with.
   */
  public abstract int getDefaultFlags(boolean local);

  /**
   * Deletes everything the storage keeps besides the files themselves.
   */
  public abstract void cleanStorage();
}
