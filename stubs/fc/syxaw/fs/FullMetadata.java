package fc.syxaw.fs;

import fc.syxaw.api.Metadata;

/**
 * Stand-in for the file-synchronisation layer's full metadata: the public view plus what
 * synchronisation keeps: the link ("host/uid-hex" of the object on another phone), the version
 * of that object last synchronised (-1: never), the version of the local data then, and flags.
 */
public interface FullMetadata extends Metadata
{
  public String getLink();

  public long getLinkVersion();

  public long getVersion();

  public int getFlags();
}
