package fc.syxaw.fs;

import static fc.util.log.Log.DEBUG;
import static fc.util.log.Log.INFO;
import static fc.util.log.Log.NOTICE;
import static fc.util.log.Log.WARNING;

import fc.syxaw.api.SynchronizationException;
import fc.syxaw.util.Log;
import fc.syxaw.util.Progress;
import fc.util.midp.ds.List;
import fc.util.midp.io.FileNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the file-synchronisation layer's synchronisation: brings a linked file up to date
 * with its object on another phone (link "host/uid-hex"), over the exchange of FileTransfer.
 * <p>
 * A folder takes over the folder's children: a child missing here is created and linked to its
 * object there; with <code>recursive</code> the children are synchronised too. For a file the
 * side that changed since the last synchronisation is copied to the other: the object's data
 * here when its version differs from the one last synchronised (or none was), the local data
 * there when it changed (flag FLAG_DATA_MODIFIED, or its modification time differs from the one
 * last synchronised). When both changed, an empty object there takes the local data, otherwise
 * the newer one wins. Data moves only when <code>data</code> and Config.SYNC_FLAG are set.
 * Each step is logged in the "sync" category and counted by Progress.
 */
public class SynchronizationEngine
{
  private static final SynchronizationEngine instance = new SynchronizationEngine();

  public static SynchronizationEngine getInstance()
  {
    return instance;
  }

  /**
   * Synchronises each file of a list (fc.syxaw.hierfs.SyxawFile objects); unlinked ones are
   * passed over.
   *
   * @throws FileNotFoundException naming the file whose synchronisation failed, and why
   */
  public final synchronized void synchronize(List files, boolean data, boolean recursive)
    throws FileNotFoundException
  {
    Progress.start(files.size());
    for (int i = 0; i < files.size(); i++)
    {
      fc.syxaw.hierfs.SyxawFile file = (fc.syxaw.hierfs.SyxawFile) files.get(i);
      try
      {
        if (file.getLink() == null)
        {
          Log.log("sync", "Not linked, passed over: " + file, INFO);
          Progress.advance();
        }
        else
        {
          sync(file, data, recursive);
        }
      }
      catch (Exception e)
      {
        Log.log("sync", "Could not synchronize " + file + ": " + e.getMessage(), WARNING);
        throw new FileNotFoundException("Could not synchronize " + file + ": " + e.getMessage());
      }
    }
  }

  /**
   * Synchronises one file, or a folder (and with recursive what is below it).
   */
  public final synchronized void synchronize(fc.syxaw.hierfs.SyxawFile file, boolean data,
    boolean recursive) throws SynchronizationException, IOException
  {
    Progress.start(1);
    if (file.getLink() == null)
    {
      throw new SynchronizationException("Not linked: " + file);
    }
    sync(file, data, recursive);
  }

  private void sync(fc.syxaw.hierfs.SyxawFile file, boolean data, boolean recursive)
    throws SynchronizationException, IOException
  {
    String link = file.getLink();
    int slash = link.indexOf('/');
    if (slash <= 0)
    {
      throw new SynchronizationException("Bad link " + link + " of " + file);
    }
    String host = link.substring(0, slash);
    String uid = slash == link.length() - 1 ? "-" : link.substring(slash + 1);
    FileTransfer.Reply stat;
    try
    {
      stat = FileTransfer.getInstance().request(host, "STAT " + uid, null);
    }
    catch (IOException e)
    {
      if (e.getMessage() != null && e.getMessage().indexOf("ERR No object") >= 0)
      {
        throw new SynchronizationException("Object " + link + " of " + file + " is gone");
      }
      throw e;
    }
    try
    {
      long version = Long.parseLong(stat.fields[1]);
      if (stat.fields[0].equals("d"))
      {
        syncFolder(file, host, stat, version, data, recursive);
      }
      else
      {
        syncData(file, host, uid, version, Long.parseLong(stat.fields[2]), data);
      }
    }
    finally
    {
      stat.close();
    }
    Progress.advance();
  }

  private void syncFolder(fc.syxaw.hierfs.SyxawFile dir, String host,
    FileTransfer.Reply listing, long version, boolean data, boolean recursive)
    throws SynchronizationException, IOException
  {
    if (!dir.exists() && !dir.mkdir())
    {
      throw new IOException("Cannot create folder " + dir);
    }
    if (!dir.isDirectory())
    {
      throw new SynchronizationException(dir + " is a file, its link " + dir.getLink()
        + " a folder");
    }
    int count = Integer.parseInt(listing.fields[2]);
    String[] entries = new String[count];
    for (int i = 0; i < count; i++)
    {
      entries[i] = listing.readLine();
    }
    listing.close();
    Log.log("sync", "Folder " + dir + " (" + count + " entries at " + host + ")", INFO);
    if (recursive)
    {
      Progress.addTotal(count);
    }
    for (int i = 0; i < count; i++)
    {
      String[] entry = FileTransfer.split(entries[i], 3);
      fc.syxaw.hierfs.SyxawFile child = dir.getChild(entry[2]);
      if (!child.exists())
      {
        if (entry[0].equals("d") ? !child.mkdir() : !child.createNewFile())
        {
          throw new IOException("Cannot create " + child);
        }
        child.setLink(host + "/" + entry[1], new Integer(-1), Boolean.FALSE, Boolean.FALSE,
          true, true);
        Log.log("sync", "Created " + child + " for " + host + "/" + entry[1], INFO);
      }
      else if (child.getLink() == null)
      {
        // An existing file counts as changed, as one linked by hand does.
        child.setLink(host + "/" + entry[1], new Integer(-1), Boolean.TRUE, Boolean.TRUE,
          true, true);
      }
      if (recursive)
      {
        sync(child, data, recursive);
      }
    }
    recordSync(dir, version);
  }

  private void syncData(fc.syxaw.hierfs.SyxawFile file, String host, String uid, long version,
    long length, boolean data) throws SynchronizationException, IOException
  {
    if (!data || !Config.SYNC_FLAG)
    {
      return;
    }
    if (file.isDirectory())
    {
      throw new SynchronizationException(file + " is a folder, its link " + file.getLink()
        + " a file");
    }
    FullMetadata md = file.getMetadata();
    boolean remoteChanged = md.getLinkVersion() == -1 || md.getLinkVersion() != version;
    boolean localChanged = (md.getFlags() & SyxawFile.FLAG_DATA_MODIFIED) != 0
      || (md.getVersion() != -1 && md.getVersion() != md.getModTime());
    boolean send = localChanged && (!remoteChanged || (length == 0 && md.getLength() > 0)
      || md.getModTime() > version);
    if (localChanged && remoteChanged)
    {
      Log.log("sync", "Both " + file + " and " + host + "/" + uid + " changed; "
        + (send ? "sending" : "fetching"), NOTICE);
    }
    if (send)
    {
      byte[] bytes = read(file);
      FileTransfer.Reply reply = FileTransfer.getInstance().request(host,
        "PUT " + uid + " " + bytes.length, bytes);
      reply.close();
      version = Long.parseLong(reply.fields[0]);
      Log.log("sync", "Sent " + file + " to " + host + "/" + uid + " (" + bytes.length
        + " bytes)", INFO);
    }
    else if (remoteChanged)
    {
      FileTransfer.Reply reply = FileTransfer.getInstance().request(host, "GET " + uid, null);
      try
      {
        version = Long.parseLong(reply.fields[0]);
        byte[] bytes = reply.readBytes(Integer.parseInt(reply.fields[1]));
        OutputStream out = file.getOutputStream(false);
        out.write(bytes);
        out.close();
        Log.log("sync", "Fetched " + file + " from " + host + "/" + uid + " (" + bytes.length
          + " bytes)", INFO);
      }
      finally
      {
        reply.close();
      }
    }
    else
    {
      Log.log("sync", "Up to date: " + file, DEBUG);
      return;
    }
    recordSync(file, version);
  }

  /**
   * Notes that a file now matches version <code>version</code> of its object.
   */
  private static void recordSync(SyxawFile file, long version)
    throws FileNotFoundException
  {
    FullMetadataImpl md = Syxaw.provider.createMetadata();
    md.assign(file.getMetadata());
    md.setLinkVersion(version);
    md.setVersion(md.getModTime());
    md.setFlags(md.getFlags() & ~SyxawFile.FLAG_DATA_MODIFIED);
    file.setMetadata(file, md);
  }

  static byte[] read(SyxawFile file) throws IOException
  {
    InputStream in = file.getInputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) > 0)
    {
      bytes.write(buffer, 0, n);
    }
    in.close();
    return bytes.toByteArray();
  }
}
