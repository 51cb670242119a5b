package fc.syxaw.api;

/**
 * Stand-in for the file-synchronisation layer's public view of a file's metadata.
 */
public interface Metadata
{
  /** MIME type, or null. */
  public String getType();

  /** Format name, or null. */
  public String getFormat();

  /** Length of the data in bytes. */
  public long getLength();

  /** Time the data was last modified, in milliseconds. */
  public long getModTime();

  /** Time the metadata was last modified, in milliseconds. */
  public long getMetaModTime();

  public boolean getReadOnly();
}
