/*
 * Copies every field of a Metadata into a new MutableMetadata, which also lets the flags be reset.
 */
package fc.dessy.storage;

public class MutableMetadata extends Metadata
{
  public static MutableMetadata copyOf(Metadata metadata)
  {
    MutableMetadata result = new MutableMetadata();
    result.uid = metadata.uid;
    result.name = metadata.name;
    result.type = metadata.type;
    result.format = metadata.format;
    result.length = metadata.length;
    result.modTime = metadata.modTime;
    result.metaModTime = metadata.metaModTime;
    result.created = metadata.created;
    result.version = metadata.version;
    result.link = metadata.link;
    result.linkVersion = metadata.linkVersion;
    result.joins = metadata.joins;
    result.flags = metadata.flags;
    result.keywords = metadata.keywords;
    result.words = metadata.words;
    return result;
  }
  
  public final void setFlags(int flags)
  {
    // Only bits 4 and 8 are kept. For example, setFlags(15) stores 12 and setFlags(5) stores 4.
    this.flags = flags & 12;
  }
}
