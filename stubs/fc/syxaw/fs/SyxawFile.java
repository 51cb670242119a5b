package fc.syxaw.fs;

import fc.syxaw.api.Metadata;
import fc.util.midp.io.FileNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the file-synchronisation layer's file object: one object of the store, known by
 * its UID, with data, metadata and, once linked, the link to an object on another phone
 * ("host/uid-hex") that synchronisation copies it from.
 */
public abstract class SyxawFile
{
  /**
   * Flag: the local data changed since the link's last synchronisation (so it is sent).
   */
  public static final int FLAG_DATA_MODIFIED = 4;

  /**
   * Flag: the local metadata changed since the link's last synchronisation.
   */
  public static final int FLAG_META_MODIFIED = 8;

  public abstract boolean exists();

  public abstract boolean isDirectory();

  /**
   * The UID of this file; a file that has none yet is given a new one.
   */
  public abstract UID getUid();

  /**
   * Creates this file, empty.
   *
   * @return false if it already exists.
   */
  public abstract boolean createNewFile() throws IOException;

  /**
   * Creates this file, empty, as the object with the given UID.
   */
  public abstract void createWithUid(UID uid) throws IOException;

  public abstract InputStream getInputStream() throws FileNotFoundException;

  public abstract OutputStream getOutputStream(boolean append) throws FileNotFoundException;

  /**
   * Reads the data as last synchronised with the link; this store keeps one copy, the file's.
   */
  public abstract InputStream getLinkInputStream() throws FileNotFoundException;

  public abstract OutputStream getLinkOutputStream(boolean append) throws FileNotFoundException;

  /**
   * The file of the same store that has the given UID.
   */
  public abstract SyxawFile fileForUid(UID uid);

  public abstract FullMetadata getMetadata(SyxawFile file);

  public abstract void setMetadata(SyxawFile file, Metadata metadata);

  public final FullMetadata getMetadata() throws FileNotFoundException
  {
    return getMetadata(this);
  }

  /**
   * The link ("host/uid-hex") or null when not linked, or when the file is missing.
   */
  public final String getLink()
  {
    try
    {
      return getMetadata(this).getLink();
    }
    catch (Exception missing)
    {
      return null;
    }
  }

  /**
   * Links this file to an object on another phone.
   *
   * @param link "host/uid-hex" of the object ("host/" for that phone's root folder)
   * @param linkVersion the object's version the local data matches, -1 for none (never synchronised)
   * @param dataModified whether the local data counts as changed since then, so it is sent
   * @param metaModified whether the local metadata counts as changed since then
   * @param setData whether dataModified is applied
   * @param setMeta whether metaModified is applied
   */
  public final void setLink(String link, Integer linkVersion, Boolean dataModified,
    Boolean metaModified, boolean setData, boolean setMeta)
  {
    FullMetadataImpl md = Syxaw.provider.createMetadata();
    md.assign(getMetadata(this));
    md.setLink(link);
    if (linkVersion != null)
    {
      md.setLinkVersion(linkVersion.intValue());
    }
    int flags = md.getFlags();
    if (setData && dataModified != null)
    {
      flags = dataModified.booleanValue() ? flags | FLAG_DATA_MODIFIED
        : flags & ~FLAG_DATA_MODIFIED;
    }
    if (setMeta && metaModified != null)
    {
      flags = metaModified.booleanValue() ? flags | FLAG_META_MODIFIED
        : flags & ~FLAG_META_MODIFIED;
    }
    md.setFlags(flags);
    md.setMetaModTime(System.currentTimeMillis());
    setMetadata(this, md);
  }
}
