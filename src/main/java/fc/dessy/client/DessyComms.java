/*
 * Talks to the Dessy server over a MessageConnection opened by MIDPConnection to host:port. Every
 * command goes through send, which first records it in a DessyContext; the reply readers then ask
 * the context for the last command to decide how to parse the answer. Replies to getVirtuals,
 * readdir and getTimeStamp begin with a var-long count and a header line ending in '\n', followed
 * by the body; other replies are taken as raw bytes. setHost and setPort must be called before
 * connect. resolveUid, tagFile and readDir hold the instance lock across send and reply, so no
 * other synchronized call on this object can slip a command in between.
 */
package fc.dessy.client;

import fc.util.Pair;
import fc.util.Util;
import fc.util.connection.MIDPConnection;
import fc.util.connection.MessageConnection;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Client side of the Dessy server protocol: sends commands and reads replies.
 */

public class DessyComms {

  /**
   * Null until connect succeeds; send does nothing on the network while it is null.
   */
  protected MessageConnection connection;
  /**
   * Holds the last command sent and the arguments saved after a successful readdir.
   */
  private DessyContext context = new DessyContext();

  protected String host = null;
  protected String port = null;
  protected boolean connected = false;

  /**
   * Returns false when the port is not a number or the open fails, and sets connected to match the
   * result.
   */
  public synchronized boolean connect() {

    Log.info("Connecting to " + host + ":" + port);

    try {
      connection = MIDPConnection.open(host, Integer.parseInt(port));
      connected = true;
      return true;
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (IOException e) {
      Log.warning("Could not connect to " + host + ":" + port);
      e.printStackTrace();
    }
    connected = false;
    return false;
  }

  /**
   * The line is parsed into the context before the null check, so the context records commands
   * even while disconnected; send errors are printed, not thrown.
   */
  public final synchronized void send(String s) {
    context.parseLine(s);
    if (connection != null) {
      try {
        if (Log.isEnabled(Log.DEBUG)) {
          Log.debug("Sending: " + s);
        }
        connection.sendString(s);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The path of the last readdir whose reply was accepted; failed listings leave it unchanged.
   */
  public final String getCurrentDir() {
    return context.getSavedArgs();
  }

  /**
   * Returns null if the last command was not readdir, the count is -1, or a positive count came
   * with an empty body. A count of 0 gives (0, ""). The args are saved only on success.
   */
  private synchronized Pair receiveReaddir() throws IOException {
    final String command = context.getCommand();

    if (!command.equals("readdir")) {
      return null;
    }
    final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    final int readNum;
    if ((readNum = (int) readReplyInto(byteStream)) == -1) {
      return null;
    } else if (readNum == 0) {
      context.saveArgs();
      return new Pair(Integer.valueOf(readNum), "");
    } else {
      byte[] bytes;
      if ((bytes = byteStream.toByteArray()) == null || bytes.length == 0) {
        return null;
      }
      context.saveArgs();
      return new Pair(Integer.valueOf(readNum), new String(bytes));
    }
  }

  /**
   * Decodes the count from the received bytes. A count of 0 or less is returned without reading a
   * body. Otherwise everything after the first '\n' is copied into byteStream; for example, the
   * count bytes, then '\n', then "ab" yields the body "ab".
   */
  private long readReplyInto(final ByteArrayOutputStream byteStream)
          throws IOException {
    long count;
    byte[] received;
    received = connection.receiveBytes();
    if ((count = VarLongUtil.decode(received)) <= 0) {
      return count;
    }
    int headerEnd = 0;
    while (headerEnd < received.length && received[headerEnd] != '\n') {
      headerEnd++;
    }
    if (headerEnd >= received.length) {
      throw new IOException("Malformed reply: missing header terminator");
    }
    headerEnd++;
    byte[] body = new byte[received.length - headerEnd];
    System.arraycopy(received, headerEnd, body, 0, body.length);
    byteStream.write(body);
    return count;
  }

  /**
   * Returns null for an empty id or reply; otherwise the uid with trailing newlines removed,
   * prefixed with host and '/'.
   */
  public final synchronized String resolveUid(String localId) {

    if (Util.isEmpty(localId)) {
      return null;
    }

    send("getUid " + localId);
    String reply = null;
    try {
      reply = receiveReply();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (Util.isEmpty(reply)) {
      Log.warning("Could not receive uid from Dessy server!");
      return null;
    }
    int index = reply.length() - 1;
    // Skip trailing newlines
    while (index > 0 && reply.charAt(index) == '\n') {
      index--;
    }
    // A uid must have at least two characters: "x\n" stops at index 0 and is rejected, while
    // "abc\n\n" becomes "abc".
    if (index < 1) {
      Log.warning("Could not receive uid from Dessy server!");
      return null;
    }
    reply = reply.substring(0, index + 1);
    if (Log.isEnabled(Log.DEBUG)) {
      Log.debug("got uid=\"" + reply + "\"");
    }
    return host + '/' + reply;
  }

  /**
   * Sends localId and remoteId on two lines; success requires the reply to equal remoteId exactly,
   * and a receive error counts as failure.
   */
  public final synchronized boolean tagFile(String localId, String remoteId) {

    if (Util.isEmpty(remoteId)) {
      return false;
    }

    send("tagFile " + localId + "\n" + remoteId);
    String reply = null;
    try {
      reply = receiveReply();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (remoteId.equals(reply)) {
      return true;
    }
    return false;
  }

  public final String buildPath(String reply) {
    return host + '/' + reply;
  }

  /**
   * Returns null when the listing fails for a reason that is not a timeout, or when receiveReaddir
   * rejects the reply.
   */
  public final synchronized Pair readDir(String path) {

    Pair filesReply = null;

    boolean rerun;

    do {
      rerun = false;
      try {
        send("readdir " + path);
        filesReply = receiveReaddir();
      } catch (IOException e) {
        String eString = e.toString().toLowerCase();
        // A matching IOException text or message causes a reconnect and a resend; the loop repeats
        // for as long as each attempt ends in such an error.
        if (eString.indexOf("-33") > 0 ||
           eString.indexOf("timeout") > 0 ||
           eString.indexOf("timed") > 0 ||
           eString.indexOf("aikakatkaisu") > 0 ||
           (e.getMessage() != null && e.getMessage().startsWith("Could not read length for varField"))
           ) {
          // On a timeout reconnect and send the request again
          Log.log("Timeout in readdir, trying again.", Log.WARNING);
            // Closing first drops the stale connection before connect replaces the connection
            // field.
            disconnect();
            connect();
          rerun = true;
          continue;
        } else {
          e.printStackTrace();
          Log.error("Could not receive readdir reply: " + e);
        }
      }
    } while (rerun);

    return filesReply;
  }

  /**
   * For the three counted commands, a text prefix naming the count is placed before the body; for
   * example, readdir with count 3 and body "a\nb\nc" gives "3 files:a\nb\nc". A count of -1 yields
   * "". Other commands return the raw bytes, or null when nothing is received.
   */
  public final synchronized String receiveReply() throws IOException {
    final StringBuffer result = new StringBuffer();
    final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    final String command = context.getCommand();
    byte[] received = null;

    long readNum = 0;
    if (command.equals("getVirtuals") ||
       command.equals("readdir") ||
       command.equals("getTimeStamp")) {
      if ((readNum = readReplyInto(byteStream)) != -1) {
        if (command.equals("getVirtuals")) {
          result.append("virtuals: " + readNum);
        } else if (command.equals("readdir")) {
          result.append(readNum + " files:");
        } else if (command.equals("getTimeStamp")) {
          result.append("Timestamp: " + readNum);
        }
      }
    } else {
      received = connection.receiveBytes();
      if (received == null) {
        return null;
      }
      byteStream.write(received);
    }

    // The bytes are decoded with the platform default charset.
    return (result.length() > 0 ? result.toString() : "") + new String(byteStream.toByteArray());
  }

  public final synchronized byte[] receiveBytes() throws IOException {
    return connection.receiveBytes();
  }

  /**
   * connected is cleared even when close throws.
   */
  public final synchronized void disconnect() {
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    connected = false;
  }

  public final void setHost(String host) {
     this.host = host;
   }

   public final String getHost() {
     return host;
   }

   /**
    * The port is kept as text and only parsed in connect, so a bad value shows up there as a false
    * return.
    */
   public final void setPort(String port) {
     this.port = port;
   }

   public final String getPort() {
     return port;
   }

   public final boolean isConnected() {
     return connected;
   }

}
