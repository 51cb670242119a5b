package fc.syxaw.fs;

/**
 * Stand-in for the file-synchronisation layer's UID generator (Syxaw.getUidGenerator()): hands
 * out new UIDs from the storage provider.
 */
public class UidGenerator
{
  private final StorageProvider provider;

  UidGenerator(StorageProvider provider)
  {
    this.provider = provider;
  }

  public final UID newUid()
  {
    return provider.getUid();
  }
}
