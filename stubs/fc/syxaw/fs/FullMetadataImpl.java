package fc.syxaw.fs;

import fc.syxaw.api.Metadata;

/**
 * Stand-in for the file-synchronisation layer's mutable metadata object, used to hand changed
 * metadata (such as a new link) to SyxawFile.setMetadata.
 */
public class FullMetadataImpl implements FullMetadata
{
  private String type;
  private String format;
  private long length;
  private long modTime;
  private long metaModTime;
  private boolean readOnly;
  private String link;
  private long linkVersion = -1;
  private long version = -1;
  private int flags;

  /**
   * Copies every field of the given metadata.
   */
  public final void assign(Metadata m)
  {
    type = m.getType();
    format = m.getFormat();
    length = m.getLength();
    modTime = m.getModTime();
    metaModTime = m.getMetaModTime();
    readOnly = m.getReadOnly();
    if (m instanceof FullMetadata)
    {
      FullMetadata fm = (FullMetadata) m;
      link = fm.getLink();
      linkVersion = fm.getLinkVersion();
      version = fm.getVersion();
      flags = fm.getFlags();
    }
  }

  public final String getType()
  {
    return type;
  }

  public final String getFormat()
  {
    return format;
  }

  public final long getLength()
  {
    return length;
  }

  public final long getModTime()
  {
    return modTime;
  }

  public final long getMetaModTime()
  {
    return metaModTime;
  }

  public final boolean getReadOnly()
  {
    return readOnly;
  }

  public final String getLink()
  {
    return link;
  }

  public final long getLinkVersion()
  {
    return linkVersion;
  }

  public final long getVersion()
  {
    return version;
  }

  public final int getFlags()
  {
    return flags;
  }

  public final void setLink(String link)
  {
    this.link = link;
  }

  public final void setLinkVersion(long linkVersion)
  {
    this.linkVersion = linkVersion;
  }

  public final void setVersion(long version)
  {
    this.version = version;
  }

  public final void setFlags(int flags)
  {
    this.flags = flags;
  }

  public final void setMetaModTime(long metaModTime)
  {
    this.metaModTime = metaModTime;
  }
}
