package fc.dessy.storage;

import fc.dessy.indexing.RealKeywords;
import fc.syxaw.fs.UID;
import fc.syxaw.storage.hfsbase.AbstractFileSystem;
import fc.syxaw.storage.hfsbase.ForeignMetadata;
import fc.syxaw.storage.hfsbase.MutableForeignMeta;
import fc.syxaw.storage.hfsbase.ObjectDb;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.midp.ds.HashMap;
import fc.util.midp.io.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The file system of Dessy's storage (named by NFSToolkit): gives each file a UID and keeps its
 * metadata record, in the index stores of NFSToolkit, so both survive a restart. A UID is the
 * bytes of a running number (VarLongUtil.fromLong), and the number keys the stores:
 * fndb maps a full path to the number, uiddb the number to the path, metadb the number to the
 * record. A file that does not exist (such as a virtual folder) also gets a UID and a record,
 * kept in memory only until it exists.
 */
public class FileSystem extends AbstractFileSystem
{
  /**
   * The one instance, made by the Toolkit.
   */
  public static FileSystem instance = null;

  /** Key in uiddb of the next free number. */
  private static final String NEXT_KEY = "next";
  /** Key in fndb of the number of files kept (paths start with '/'). */
  private static final String COUNT_KEY = "count";

  private final LongDb numbers;
  private final StringDb paths;
  private final RecordDb records;

  /** Full path to record, for files that do not exist. */
  private final HashMap pending = new HashMap();
  /** Number (Long) to full path, for the same files. */
  private final HashMap pendingPaths = new HashMap();

  private long nextNumber;
  private long fileCount;

  public FileSystem()
  {
    numbers = new LongDb(NFSToolkit.fileNameIndexFile, false);
    paths = new StringDb(NFSToolkit.uidIndexFile);
    records = new RecordDb(NFSToolkit.metadataIndexFile);
    String next = (String) paths.get(NEXT_KEY);
    nextNumber = next == null ? 1 : Long.parseLong(next);
    fileCount = Math.max(0, numbers.get(COUNT_KEY));
    instance = this;
  }

  public final synchronized UID getUid()
  {
    long number = nextNumber++;
    paths.put(NEXT_KEY, Long.toString(nextNumber));
    return toUid(number);
  }

  /**
   * The number of files kept.
   */
  public final long getFileCount()
  {
    return fileCount;
  }

  public final synchronized ForeignMetadata getMetadata(File file)
  {
    String path = pathOf(file);
    long number = numbers.get(path);
    Metadata record;
    if (number >= 0)
    {
      record = (Metadata) records.get(Long.toString(number));
      if (record == null)
      {
        record = newRecord(toUid(number), path);
        records.put(Long.toString(number), record);
      }
      return new ForeignMetadata(record);
    }
    record = (Metadata) pending.get(path);
    if (record == null)
    {
      record = newRecord(getUid(), path);
    }
    keep(file, path, record);
    return new ForeignMetadata(record);
  }

  public final synchronized void setMetadata(File file, MutableForeignMeta meta, boolean create)
  {
    String path = pathOf(file);
    long old = numbers.get(path);
    if (old < 0 && !pending.containsKey(path) && !create)
    {
      return;
    }
    if (old >= 0 && old != toNumber(meta.getMeta().uid))
    {
      // The file is now another object (createWithUid).
      paths.remove(Long.toString(old));
      numbers.delete(path);
      fileCount--;
    }
    keep(file, path, meta.getMeta());
  }

  public final synchronized String getPath(UID uid)
  {
    Long number = Long.valueOf(toNumber(uid));
    String path = (String) paths.get(number.toString());
    return path != null ? path : (String) pendingPaths.get(number);
  }

  /**
   * Records that the file with the given UID was moved into the folder newPath.
   */
  public final synchronized void updatePath(UID uid, String newPath)
  {
    String oldPath = (String) paths.get(Long.toString(toNumber(uid)));
    if (oldPath != null)
    {
      move(uid, oldPath, newPath + "/" + nameOf(oldPath));
    }
  }

  /**
   * Records that the file with the given UID, named name in the folder oldPath, moved with that
   * folder into the folder newPath.
   */
  public final synchronized void updatePath(UID uid, String newPath, String name,
    String oldPath)
  {
    move(uid, oldPath + "/" + name, newPath + "/" + nameOf(oldPath) + "/" + name);
  }

  private void move(UID uid, String oldPath, String newPath)
  {
    long number = toNumber(uid);
    numbers.delete(oldPath);
    numbers.put(newPath, number);
    paths.put(Long.toString(number), newPath);
    Log.log("Moved " + uid + " from " + oldPath + " to " + newPath, Log.DEBUG);
  }

  /**
   * Keeps a record: in the stores when the file exists, else in memory.
   */
  private void keep(File file, String path, Metadata record)
  {
    long number = toNumber(record.uid);
    String key = Long.toString(number);
    if (file.exists())
    {
      if (numbers.get(path) < 0)
      {
        fileCount++;
        numbers.put(COUNT_KEY, fileCount);
      }
      numbers.put(path, number);
      paths.put(key, path);
      records.put(key, record);
      pending.remove(path);
      pendingPaths.remove(Long.valueOf(number));
    }
    else
    {
      pending.put(path, record);
      pendingPaths.put(Long.valueOf(number), path);
    }
  }

  private static Metadata newRecord(UID uid, String path)
  {
    Metadata record = new Metadata();
    record.uid = uid;
    record.name = nameOf(path);
    record.created = System.currentTimeMillis();
    record.metaModTime = record.created;
    record.keywords = new RealKeywords(false, uid.toHexString());
    return record;
  }

  /**
   * The full path of a local file, without the trailing '/' of a folder.
   */
  private static String pathOf(File file)
  {
    String path = file.getPath();
    if (path.length() > 1 && path.endsWith("/"))
    {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  private static String nameOf(String path)
  {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  private static UID toUid(long number)
  {
    return UID.fromValue(VarLongUtil.fromLong(number));
  }

  private static long toNumber(UID uid)
  {
    return VarLongUtil.toLong(uid.getBytes());
  }

  /**
   * Strings as their UTF-8 bytes.
   */
  private static final class StringDb extends ObjectDb
  {
    StringDb(File dbFile)
    {
      super(dbFile, true);
    }

    protected final byte[] toBytes(Object value)
    {
      try
      {
        return ((String) value).getBytes("UTF-8");
      }
      catch (IOException e)
      {
        return ((String) value).getBytes();
      }
    }

    protected final Object fromBytes(byte[] bytes)
    {
      if (bytes == null)
      {
        return null;
      }
      try
      {
        return new String(bytes, "UTF-8");
      }
      catch (IOException e)
      {
        return new String(bytes);
      }
    }
  }

  /**
   * Metadata records, written field by field (keywords and words are not kept: they come from
   * the index).
   */
  private static final class RecordDb extends ObjectDb
  {
    RecordDb(File dbFile)
    {
      super(dbFile, true);
    }

    protected final byte[] toBytes(Object value)
    {
      Metadata m = (Metadata) value;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try
      {
        byte[] uid = m.uid.getBytes();
        out.writeShort(uid.length);
        out.write(uid);
        writeString(out, m.name);
        writeString(out, m.type);
        writeString(out, m.format);
        out.writeLong(m.length);
        out.writeLong(m.modTime);
        out.writeLong(m.metaModTime);
        out.writeLong(m.created);
        out.writeLong(m.version);
        writeString(out, m.link);
        out.writeLong(m.linkVersion);
        writeString(out, m.joins);
        out.writeInt(m.flags);
      }
      catch (IOException e)
      {
        Log.log("Cannot write metadata of " + m.name, Log.ERROR, e);
      }
      return bytes.toByteArray();
    }

    protected final Object fromBytes(byte[] bytes)
    {
      if (bytes == null || bytes.length == 0)
      {
        return null;
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
      Metadata m = new Metadata();
      try
      {
        byte[] uid = new byte[in.readShort()];
        in.readFully(uid);
        m.uid = UID.fromValue(uid);
        m.name = readString(in);
        m.type = readString(in);
        m.format = readString(in);
        m.length = in.readLong();
        m.modTime = in.readLong();
        m.metaModTime = in.readLong();
        m.created = in.readLong();
        m.version = in.readLong();
        m.link = readString(in);
        m.linkVersion = in.readLong();
        m.joins = readString(in);
        m.flags = in.readInt();
      }
      catch (IOException e)
      {
        Log.log("Cannot read metadata record", Log.ERROR, e);
        return null;
      }
      m.keywords = new RealKeywords(false, m.uid.toHexString());
      return m;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
      out.writeBoolean(s != null);
      if (s != null)
      {
        out.writeUTF(s);
      }
    }

    private static String readString(DataInputStream in) throws IOException
    {
      return in.readBoolean() ? in.readUTF() : null;
    }
  }
}
