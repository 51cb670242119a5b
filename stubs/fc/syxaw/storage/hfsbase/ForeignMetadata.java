package fc.syxaw.storage.hfsbase;

import fc.dessy.storage.Metadata;

/**
 * Stand-in for the file-synchronisation layer's metadata kept outside the phone's file system:
 * the record (UID, link, flags, times…) that the storage provider's file system class keeps for
 * one file. For this program's provider the record is a fc.dessy.storage.Metadata.
 */
public class ForeignMetadata
{
  protected final Metadata meta;

  public ForeignMetadata(Metadata meta)
  {
    this.meta = meta;
  }

  /**
   * The record itself.
   */
  public final Metadata getMeta()
  {
    return meta;
  }
}
