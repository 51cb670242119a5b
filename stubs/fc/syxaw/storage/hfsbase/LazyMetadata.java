package fc.syxaw.storage.hfsbase;

import fc.dessy.storage.Metadata;
import fc.syxaw.fs.FullMetadata;

/**
 * Stand-in for the file-synchronisation layer's metadata view of a file: length, modification
 * time and read-only come from the local file when asked; the rest from the kept record.
 */
public class LazyMetadata implements FullMetadata
{
  private final Metadata record;
  private final AbstractSyxawFile file;

  public LazyMetadata(ForeignMetadata meta, AbstractSyxawFile file)
  {
    this.record = meta.getMeta();
    this.file = file;
  }

  public final String getType()
  {
    return record.type;
  }

  public final String getFormat()
  {
    return record.format;
  }

  public final long getLength()
  {
    return file.localFile.length2();
  }

  public final long getModTime()
  {
    return file.localFile.lastModified();
  }

  public final long getMetaModTime()
  {
    return record.metaModTime;
  }

  public final boolean getReadOnly()
  {
    return file.localFile.exists() && !file.localFile.canWrite();
  }

  public final String getLink()
  {
    return record.link;
  }

  public final long getLinkVersion()
  {
    return record.linkVersion;
  }

  public final long getVersion()
  {
    return record.version;
  }

  public final int getFlags()
  {
    return record.flags;
  }
}
