package fc.syxaw.fs;

import static fc.util.log.Log.DEBUG;
import static fc.util.log.Log.INFO;

import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.util.Log;
import fc.util.dessy.NetworkMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the file-synchronisation layer's server side: answers one request of the exchange
 * FileTransfer describes, on this phone's files.
 */
class SyncServer
{
  static void answer(InputStream in, OutputStream out) throws IOException
  {
    String line = readLine(in);
    if (line == null)
    {
      return;
    }
    NetworkMonitor.recordTraffic(false, line.length() + 1, 1);
    String[] words = FileTransfer.split(line);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    try
    {
      if (words[0].equals("STAT") && words.length == 2)
      {
        stat(object(words[1]), reply);
      }
      else if (words[0].equals("GET") && words.length == 2)
      {
        get(object(words[1]), reply);
      }
      else if (words[0].equals("PUT") && words.length == 3)
      {
        byte[] data = FileTransfer.readFully(in, Integer.parseInt(words[2]));
        NetworkMonitor.recordTraffic(false, data.length, 0);
        put(object(words[1]), data, reply);
      }
      else if (words[0].equals("CREATE") && words.length == 2)
      {
        create(Integer.parseInt(words[1]), reply);
      }
      else
      {
        throw new IOException("Unknown request");
      }
    }
    catch (Exception e)
    {
      reply.reset();
      writeLine(reply, "ERR " + e.getMessage());
    }
    Log.log("sync", "Answered " + line + ": " + reply.size() + " bytes", DEBUG);
    out.write(reply.toByteArray());
    out.flush();
    NetworkMonitor.recordTraffic(true, reply.size(), 1);
  }

  /**
   * The existing object with the given UID ("-" for the root folder).
   */
  private static fc.syxaw.hierfs.SyxawFile object(String uid) throws IOException
  {
    fc.syxaw.hierfs.SyxawFile file = uid.equals("-") ? Syxaw.getFile(ServerConfig.ROOT_FOLDER)
      : (fc.syxaw.hierfs.SyxawFile) Syxaw.getFileByUid(UID.parse(uid));
    if (!file.exists())
    {
      throw new IOException("No object " + uid);
    }
    return file;
  }

  private static void stat(fc.syxaw.hierfs.SyxawFile file, ByteArrayOutputStream reply)
    throws IOException
  {
    long version = file.getMetadata().getModTime();
    if (!file.isDirectory())
    {
      writeLine(reply, "OK f " + version + " " + file.getMetadata().getLength());
      return;
    }
    String[] names = file.list();
    writeLine(reply, "OK d " + version + " " + names.length);
    for (int i = 0; i < names.length; i++)
    {
      fc.syxaw.hierfs.SyxawFile child = file.getChild(names[i]);
      writeLine(reply, (child.isDirectory() ? "d " : "f ") + child.getUid().toHexString() + " "
        + child.getName());
    }
  }

  private static void get(fc.syxaw.hierfs.SyxawFile file, ByteArrayOutputStream reply)
    throws IOException
  {
    long version = file.getMetadata().getModTime();
    byte[] data = SynchronizationEngine.read(file);
    writeLine(reply, "OK " + version + " " + data.length);
    reply.write(data);
  }

  private static void put(fc.syxaw.hierfs.SyxawFile file, byte[] data,
    ByteArrayOutputStream reply) throws IOException
  {
    if (file.isDirectory())
    {
      throw new IOException(file.getName() + " is a folder");
    }
    OutputStream out = file.getOutputStream(false);
    out.write(data);
    out.close();
    Log.log("sync", "Received " + data.length + " bytes into " + file, INFO);
    writeLine(reply, "OK " + file.getMetadata().getModTime());
  }

  private static void create(int n, ByteArrayOutputStream reply) throws IOException
  {
    fc.syxaw.hierfs.SyxawFile dir = Syxaw.getFile(ServerConfig.LINK_PATH);
    if (!dir.exists() && !dir.mkdir())
    {
      throw new IOException("Cannot create " + dir);
    }
    StringBuffer ids = new StringBuffer();
    for (int i = 0; i < n; i++)
    {
      UID uid = Syxaw.getUidGenerator().newUid();
      dir.getChild(uid.toHexString()).createWithUid(uid);
      ids.append(uid.toHexString()).append('\n');
    }
    Log.log("sync", "Created " + n + " objects in " + dir, INFO);
    writeLine(reply, "OK " + n);
    reply.write(ids.toString().getBytes("UTF-8"));
  }

  private static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
    {
      line.write(c);
    }
    return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), "UTF-8");
  }

  private static void writeLine(ByteArrayOutputStream out, String line) throws IOException
  {
    out.write((line + "\n").getBytes("UTF-8"));
  }
}
