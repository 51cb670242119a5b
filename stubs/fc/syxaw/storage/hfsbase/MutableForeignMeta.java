package fc.syxaw.storage.hfsbase;

import fc.syxaw.api.Metadata;
import fc.syxaw.fs.FullMetadata;
import fc.dessy.storage.MutableMetadata;

/**
 * Stand-in for the file-synchronisation layer's changeable metadata record: a copy of a file's
 * ForeignMetadata that is changed and then handed back to the file system to keep.
 */
public class MutableForeignMeta extends ForeignMetadata
{
  /**
   * A changeable copy of the given record.
   */
  public MutableForeignMeta(ForeignMetadata from)
  {
    super(MutableMetadata.copyOf(from.getMeta()));
  }

  /**
   * Takes over the fields of the given metadata; of the flags only those the record keeps.
   */
  public final void assign(Metadata m)
  {
    MutableMetadata record = (MutableMetadata) meta;
    record.type = m.getType();
    record.format = m.getFormat();
    record.length = m.getLength();
    record.modTime = m.getModTime();
    record.metaModTime = m.getMetaModTime();
    if (m instanceof FullMetadata)
    {
      FullMetadata fm = (FullMetadata) m;
      record.link = fm.getLink();
      record.linkVersion = fm.getLinkVersion();
      record.version = fm.getVersion();
      record.setFlags(fm.getFlags());
    }
  }
}
