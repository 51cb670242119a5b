package fc.dessy.storage;

import fc.dessy.indexing.Keywords;
import fc.syxaw.fs.UID;
import fc.util.midp.ds.Set;

/**
 * The record FileSystem keeps for each file: its UID and name, its type, its times, and what
 * synchronisation needs (link, versions, flags). The keywords are the file's words in the index,
 * looked up when read.
 */
public class Metadata
{
  public UID uid;
  public String name;
  public String type;
  public String format;
  public long length;
  public long modTime;
  public long metaModTime;
  public long created;
  /**
   * Modification time of the local data when it was last synchronised, -1 if never.
   */
  public long version = -1;
  /**
   * "host/uid-hex" of the linked object on another phone, or null.
   */
  public String link;
  /**
   * Version of the linked object when it was last synchronised, -1 if never.
   */
  public long linkVersion = -1;
  public String joins;
  public int flags;
  public Keywords keywords;
  public Set words;

  /**
   * Caps the number of keyword values read for this file.
   */
  public final void setWordLimit(int limit)
  {
    if (keywords != null)
    {
      keywords.setWordLimit(limit);
    }
  }
}
