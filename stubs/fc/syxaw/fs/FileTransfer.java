package fc.syxaw.fs;

import fc.syxaw.protocol.CreateResponse;
import fc.util.SystemProperties;
import fc.util.dessy.NetworkMonitor;
import fc.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the file-synchronisation layer's transfer of objects between phones: a small
 * request/reply exchange over TCP on the port of the system property <code>syxaw.sync.port</code>
 * (default 8891); a phone answers on it when <code>syxaw.sync.serve</code> is true. One request a
 * connection. A request is one line, a reply starts with one line ("OK …" or "ERR message");
 * lines end in '\n' (UTF-8), data follows as raw bytes. An object is named by its UID in hex, "-"
 * for the root folder.
 * <pre>
 * STAT uid        OK f version length
 *                 OK d version count, then count lines "f|d uid name"
 * GET uid         OK version length, then the bytes
 * PUT uid length  (then the bytes)  OK version
 * CREATE n        OK n, then n lines "uid" of new empty objects in ServerConfig.LINK_PATH
 * </pre>
 * The version of an object is its modification time. Bytes are counted with
 * fc.util.dessy.NetworkMonitor.recordTraffic.
 */
public class FileTransfer
{
  private static final FileTransfer instance = new FileTransfer();

  private final int port = SystemProperties.getInt("syxaw.sync.port", 8891);

  public static FileTransfer getInstance()
  {
    return instance;
  }

  /**
   * Makes <code>n</code> new empty objects on the phone at <code>host</code>.
   */
  public final CreateResponse createObjects(String host, int n) throws IOException
  {
    Reply reply = request(host, "CREATE " + n, null);
    String[] ids = new String[Integer.parseInt(reply.fields[0])];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = reply.readLine();
    }
    reply.close();
    return new CreateResponse(ids);
  }

  /**
   * Sends a request line (and data) to the phone at <code>host</code>; the caller reads the rest
   * of the reply and closes it.
   *
   * @throws IOException on an "ERR" reply too.
   */
  final Reply request(String host, String line, byte[] data) throws IOException
  {
    Socket socket = new Socket(host, port);
    OutputStream out = socket.getOutputStream();
    byte[] head = (line + "\n").getBytes("UTF-8");
    out.write(head);
    if (data != null)
    {
      out.write(data);
    }
    out.flush();
    NetworkMonitor.recordTraffic(true, head.length + (data != null ? data.length : 0), 1);
    Reply reply = new Reply(socket);
    String status = reply.readLine();
    if (status == null || !status.startsWith("OK"))
    {
      reply.close();
      throw new IOException(host + ": " + line + ": " + status);
    }
    NetworkMonitor.recordTraffic(false, 0, 1);
    reply.fields = split(status.substring(2).trim());
    return reply;
  }

  /**
   * The reply of one request, read from its connection.
   */
  static final class Reply
  {
    private final Socket socket;
    private final InputStream in;
    String[] fields;

    Reply(Socket socket) throws IOException
    {
      this.socket = socket;
      this.in = socket.getInputStream();
    }

    /**
     * The next line, or null at the end.
     */
    String readLine() throws IOException
    {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) != -1 && c != '\n')
      {
        line.write(c);
      }
      if (c == -1 && line.size() == 0)
      {
        return null;
      }
      NetworkMonitor.recordTraffic(false, line.size() + 1, 0);
      return new String(line.toByteArray(), "UTF-8");
    }

    byte[] readBytes(int length) throws IOException
    {
      byte[] data = readFully(in, length);
      NetworkMonitor.recordTraffic(false, length, 0);
      return data;
    }

    void close() throws IOException
    {
      socket.close();
    }
  }

  static byte[] readFully(InputStream in, int length) throws IOException
  {
    byte[] data = new byte[length];
    int off = 0;
    while (off < length)
    {
      int n = in.read(data, off, length - off);
      if (n < 0)
      {
        throw new IOException("Connection closed after " + off + " of " + length + " bytes");
      }
      off += n;
    }
    return data;
  }

  /**
   * The words of a line, split at single spaces; the last of <code>max</code> words keeps the
   * rest of the line (a name may hold spaces).
   */
  static String[] split(String line, int max)
  {
    String[] words = new String[max];
    int n = 0;
    int start = 0;
    while (n < max - 1)
    {
      int space = line.indexOf(' ', start);
      if (space < 0)
      {
        break;
      }
      words[n++] = line.substring(start, space);
      start = space + 1;
    }
    words[n++] = line.substring(start);
    String[] result = new String[n];
    System.arraycopy(words, 0, result, 0, n);
    return result;
  }

  static String[] split(String line)
  {
    return split(line, 16);
  }

  /**
   * Answers the requests of other phones on this phone's port, in a background thread.
   */
  final void serve()
  {
    final int servePort = port;
    final ServerSocket server;
    try
    {
      server = new ServerSocket(servePort);
    }
    catch (IOException e)
    {
      Log.log("Cannot answer synchronisation on port " + servePort, Log.ERROR, e);
      return;
    }
    Thread thread = new Thread("sync-server")
    {
      public void run()
      {
        while (true)
        {
          try
          {
            Socket socket = server.accept();
            try
            {
              SyncServer.answer(socket.getInputStream(), socket.getOutputStream());
            }
            finally
            {
              socket.close();
            }
          }
          catch (IOException e)
          {
            Log.log("Synchronisation request failed: " + e, Log.WARNING);
          }
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
    Log.log("Answering synchronisation requests on port " + servePort, Log.INFO);
  }
}
