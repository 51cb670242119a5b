/*
 * Reads one command per message from the connection, runs it and sends back at most one reply
 * message. Each message is split at its first space into a command word and an argument, and the
 * argument goes through DessyApi.expandPath before dispatch. Each writer method fills a
 * per-command in-memory buffer, and that buffer is sent whole only if it is non-empty. Commands
 * with no space (getVirtuals, getBloomFilter) take no argument, and an unrecognised command gets
 * no reply at all. The loop ends when the connection yields no message or fails to receive.
 */
package fc.dessy.api;

import fc.dessy.indexing.RealKeywords;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.syxaw.util.Util;
import fc.util.StringUtil;
import fc.util.connection.MessageConnection;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.Set;
import fc.util.midp.ds.bloom.BloomFilter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Executes Dessy API commands received over a message connection, sending the replies.
**/
public class DessyApiCommandExecutor implements Runnable{

    private MessageConnection connection = null;
    private boolean running = false;

    public DessyApiCommandExecutor(MessageConnection connection){
	this.connection = connection;
	this.running = true;
    }

    /** Takes commands from connection and sends answers. **/
    public void run(){
	String s = null;
	// The loop is left only through the breaks below; running is set only in the constructor.
	while (running){

	    // A new buffer per command keeps replies apart, and an empty buffer means nothing is sent.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream reply = new DataOutputStream(baos);

            //
	    // Receive the next command.
            try {
                byte call[] = null;
                if (( call = connection.receiveBytes()) == null ) break;
		s = new String(call);
            } catch( java.io.IOException e ){
                // A reset connection is a normal disconnect.
                if( e.getMessage() == null || e.getMessage().indexOf( "Connection reset" ) < 0 )
                    e.printStackTrace();
                break;
	    }

            //
	    // Execute it.
	    int sp = s.indexOf(' ');
	    if (sp > 0){
		String cmd = s.substring(0,sp);
		int ap;
		// Skips extra whitespace after the first space, so "readdir   /a" gives the argument "/a".
		for(ap=sp+1; ap < s.length() && StringUtil.isWhitespace( s.charAt(ap)); ap++);
		String a0 = s.substring(ap);
		Log.info("call: \""+cmd+"\" \""+a0+"\"");
		// Disallow virtual syntax on the other side.
		a0 = DessyApi.expandPath(a0);
		if (cmd.equals("readdir")){
                    // This command returns the contents (forms or names of subdirs) of a form dir.
		    writeReadDir(a0, reply);
		} else if (cmd.equals("getTimeStamp")) {
                    // This command gets the timestamp of the given file
                    writeGetTimeStamp(a0, reply);
                } else if (cmd.equals("syncFiles")) {
		    // Not supported.
		    try {reply.write("Sorry, not supported yet.\n".getBytes());} catch (IOException ee) {ee.printStackTrace();}
		} else if (cmd.equals("readMetadata")) {
		    // Append the metadata and write it.
		    writeReadMetadata(a0, reply);
		} else if (cmd.equals("getUid")) {
		    // This converts a filename to a UID.
		    writeUid(a0, reply);
		} else if (cmd.equals("tagFile")){
                    // DATA PROTOCOL: <file>\n<tag>
                    int ix = a0.indexOf('\n');
                    // Without a newline the loop continues straight to the next command, so the
                    // client gets no reply.
                    if (ix < 0) continue;
                    String file = a0.substring(0,ix);
                    String tag = a0.substring(ix+1);
                    file = DessyApi.expandPath(file);
                    SyxawFile sf = Syxaw.getFile(file);
                    Log.info("Remote tagging "+sf+" with \""+tag+"\"");
                    DessyApi.tagFile(sf, tag);
                    // Echoes the tag back even when tagFile rejected it and only logged a warning.
                    try {reply.write(tag.getBytes());} catch (IOException ee) {ee.printStackTrace();}
		}
	    }
	    else{
		Log.info("call: \""+s+"\"");
		// Only these two exact words are recognised without an argument; anything else stays
		// unanswered.
		if( s.equals("getVirtuals") ){
                    // Lists the entries of the root query.
		    writeVirtuals(reply);
		}
                else if (s.equals("getBloomFilter")) {
                    BloomFilter si;
                    si = IndexKeeper.getBloomFilter();
                    if (si != null){
                        try{
                            si.writeTo(reply);
                        }catch (java.io.IOException ex){
                            ex.printStackTrace();
                        }
                    }
                    else
                        try{reply.write('\n');}catch(java.io.IOException ee){ee.printStackTrace();}
		}
	    }
	    //
	    // Send reply.
	    if (baos.size() > 0){
                try {
		    reply.flush();
		    if (Log.isLoggable(Log.DEBUG)){
			// s is non-null here, because any receive failure has already broken out of the loop.
			if (s.equals("getBloomFilter"))
			    Log.log("Sending reply: (serialized SimpleBloomFilter, bytes="+baos.size()+")");
			else if (s.startsWith("readMetadata")){
			    Log.log("Sending reply metadata ("+baos.size()+" bytes)");
			}
			else
			    Log.log("Sending reply: \""+new String(baos.toByteArray())+"\"");
		    }
                    connection.sendBytes(baos.toByteArray());
                } catch (IOException e){ e.printStackTrace(); }
            }
	}
	Log.info("[DACE] other end disconnected, clean exit.");
    }

    ////////////////////////////////////////////////////////////////
    //
    // Protocol writer
    //


    private void writeVirtuals(OutputStream reply){
	// Reply is a varlong count, a newline, then each name followed by its own newline.
	Set res = DessyApi.getRootQuery();
	writeVarLong(reply, res.size());
	try {
	    reply.write('\n');
	    Iterator it = res.iterator();
	    while (it.hasNext()){
		reply.write(((String)it.next()).getBytes());
		reply.write('\n');
	    }
	}
	catch (IOException e){
	    e.printStackTrace();
	}
    }

    /**
     * Reply is a varlong count, a newline, then the entries separated by newlines, with no
     * trailing newline. Each entry from readDirNames already contains a newline, so one file "a"
     * with UID hex "ab" gives count 1, newline, then "fa\nab": the client reads two lines per
     * entry.
     */
    private void writeReadDir(String dir, OutputStream reply){
	if (Util.isEmpty(dir))
	    return;

        // This command returns the contents (forms or names of subdirs) of a form dir.
        String[] rv = DessyApi.readDirNames(Syxaw.getFile(DessyApi.expandPath(dir)));

        // The length is a varlong followed by a line break.
	try {
	    // Length.
	    if (rv == null || rv.length == 0){
		// A null result and an empty result are both reported as count 0.
		writeVarLong(reply, 0);
		reply.write('\n');
		return;
	    }
	    writeVarLong(reply, rv.length);
	    reply.write('\n');
	    // Entries.
	    boolean first = true;
	    for (String e : rv) {
		if (first)
		    first = false;
		else
		    reply.write('\n');
		reply.write(e.getBytes());
	    }
	}
	catch (java.io.IOException e){ e.printStackTrace();}
    }

    private void writeReadMetadata(String file, OutputStream reply){
	if (Util.isEmpty(file))
	    return;
        SyxawFile sf = Syxaw.getFile(file);
        // If the path is not found, it is retried in the "//" form: "/x" becomes "//x" and "x"
        // becomes "//x". The retried path is passed to getFile without expansion.
        if (! sf.exists()){
            if (!file.startsWith("//"))
                if (file.startsWith("/"))
                    file = "/"+file;
                else
                    file = "//"+file;
            sf = Syxaw.getFile(file);
        }
        boolean b = sf.exists();
        String rv = null;
        if (b){
            // Keywords are looked up by the file's UID hex string. Empty keywords are answered
            // like a missing file, with a single newline.
            String match = sf.getUid().toHexString();
            RealKeywords rk = new RealKeywords(false, match);
 	    rv = rk.getKeywords();
            if (Util.isEmpty(rv))
                b = false;
        }
        try{
            if (b){
                reply.write(rv.getBytes());
            }
            else {
                reply.write('\n');
            }
        }catch(java.io.IOException ee){ee.printStackTrace();}
    }

    private void writeUid(String file, OutputStream reply){
        if (Util.isEmpty(file))
            return;

        file = DessyApi.expandPath(file);

        SyxawFile sf = Syxaw.getFile(file);

        boolean created = false;
        
        // Asking for a UID creates the file when it is missing or has no UID, so this query can
        // change storage.
        if (!sf.exists() || sf.getUid() == null) {
            try {
                sf.createWithUid(Syxaw.getUidGenerator().newUid());
                created = true;
            } catch (java.io.IOException e) {
                Log.warning("Failed to create file " + sf + "with a new UID");
                e.printStackTrace();
                // On a creation failure the buffer stays empty, so no reply is sent.
                return;
            }
        }
        String rv = sf.getUid().toHexString();
        if (Log.isLoggable(Log.DEBUG)){
            Log.log("getUid("+file+"): "+rv +
                  (created ? " (created)" : ""));
        }

        try{
            reply.write(rv.getBytes());
        }catch(java.io.IOException ee){ee.printStackTrace();}
    }

    private void writeGetTimeStamp(String file, OutputStream reply) {
        if (Util.isEmpty(file))
            return;
        // getTimeStamp gives -1 for a null file, and that value is encoded like any other
        // timestamp.
        long timestamp = DessyApi.getTimeStamp(Syxaw.getFile(file));
        writeVarLong(reply, timestamp);
        try {
            reply.write('\n');
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Write errors are printed and swallowed, so a reply can go out with only part of its data.
     */
    private static void writeVarLong(OutputStream stream, long var){
        byte[] b = VarLongUtil.encode(var);
        try{
            stream.write(b);
        } catch( IOException e ){ e.printStackTrace(); }
    }

}
