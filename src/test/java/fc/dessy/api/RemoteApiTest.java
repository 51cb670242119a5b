/*
 * Runs a serving phone as a separate process and talks to it over the encrypted link with the
 * client's own SecureComms and RemoteLocation, checking one remote command per test.
 * serveAndConnect starts the server and polls its captured output until it listens. It then polls
 * a query on a throwaway connection until the crawler's index answers, and opens the connection
 * all tests share. The tests run in name order on that connection and on the server state left by
 * earlier tests. The last test closes the connection and watches the server log for one more
 * clean-exit line.
 */
package fc.dessy.api;

import static org.junit.Assert.*;

import fc.dessy.client.DessyClientMidlet;
import fc.dessy.client.SecureComms;
import fc.dessy.client.location.RemoteLocation;
import fc.test.Phone;
import fc.util.Pair;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Map;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two phones: the serving phone runs the program in a JVM of its own with config/serving-phone.j9
 * and holds port 8889; this phone asks it over the encrypted link through the client's own code,
 * a RemoteLocation over SecureComms to localhost. The tests run in name order on one connection;
 * the last one drops it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteApiTest
{
    /**
     * Log text that j_ counts in the serving process's output before and after disconnecting; each
     * dropped connection should add one occurrence.
     */
    private static final String CLEAN_EXIT = "[DACE] other end disconnected, clean exit.";

    private static Phone server;
    private static Process serving;
    /**
     * Output of the serving process, which setup and j_ poll while the process runs.
     */
    private static StringBuffer log;
    /**
     * Taken before the server starts; c_ accepts query timestamps from 2 s before this up to now.
     */
    private static long started;
    /**
     * Shared by all tests: raw commands go through it directly while remote works over the same
     * link.
     */
    private static SecureComms comms;
    private static RemoteLocation remote;

    @BeforeClass
    public static void serveAndConnect() throws Exception
    {
        started = System.currentTimeMillis();
        server = new Phone();
        for (String name : new String[] { "report.txt", "notes.txt", "docs/planning.txt" })
            server.write("E:/Images/dessy/" + name, "x");
        // The serving phone's whole configuration comes from that file, one setting per line.
        server.config(Files.readAllLines(Paths.get("config/serving-phone.j9")).toArray(new String[0]));
        serving = server.start(DessyClientMidlet.class.getName());
        log = Phone.output(serving);
        new Phone().boot();

        // Ask until the serving phone listens and its crawler has indexed the files
        // (together, once it has been quiet for 10 s), then drop that connection.
        for (int i = 0; i < 100 && count("SecureRemoteApi listening on port 8889") == 0; i++)
            Thread.sleep(200);
        // A throwaway connection, retried up to 20 times 200 ms apart (4 s) until connect
        // succeeds.
        SecureComms first = new SecureComms();
        first.setHost("localhost");
        for (int i = 0; i < 20 && !first.connect(); i++)
            Thread.sleep(200);
        Pair p = null;
        // readDir's first element is the match count; up to 150 polls 200 ms apart (30 s) wait for
        // the query to find report.txt, covering the crawler's 10 s quiet period.
        for (int i = 0; i < 150 && ((Integer) (p = first.readDir("//any:/report")).getFirst()).intValue() == 0; i++)
            Thread.sleep(200);
        // The server log is the failure message, so a timeout shows what the serving phone
        // printed.
        assertEquals(log.toString(), Integer.valueOf(1), p.getFirst());
        first.disconnect();

        comms = new SecureComms();
        comms.setHost("localhost");
        remote = new RemoteLocation(comms, null);
        // All later tests depend on this connection; j_ is the one that drops it.
        assertTrue(remote.connect());
    }

    @AfterClass
    public static void stopServing() throws InterruptedException
    {
        // Null when setup failed before the process started; waitFor makes sure the process has
        // ended before the class finishes.
        if (serving != null)
        {
            serving.destroy();
            serving.waitFor();
        }
    }

    /** The first lines (names) of listing entries. */
    private static Set<String> names(List entries)
    {
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < entries.size(); i++)
            names.add(((String) entries.get(i)).split("\n")[0]);
        return names;
    }

    private static Set<String> set(String... names)
    {
        return new HashSet<String>(Arrays.asList(names));
    }

    /** The UID line of the named entry. */
    private static String uid(List entries, String name)
    {
        // Scans in listing order and returns line two of the first entry with that name, or null
        // if none matches.
        for (int i = 0; i < entries.size(); i++)
        {
            String[] lines = ((String) entries.get(i)).split("\n");
            if (lines[0].equals(name))
                return lines[1];
        }
        return null;
    }

    private static ArrayList words(String... words)
    {
        // Builds the client's own list type, which bloomMatch and bloomDetect take.
        ArrayList list = new ArrayList();
        for (String word : words)
            list.add(word);
        return list;
    }

    private static int count(String text)
    {
        int n = 0;
        // Counts overlapping occurrences too, since each search restarts one character past the
        // last match; for example, "aa" in "aaa" counts 2.
        for (int i = log.indexOf(text); i >= 0; i = log.indexOf(text, i + 1))
            n++;
        return n;
    }

    @Test
    public void a_readdirOfFolderWordQueryAndVirtualRoot()
    {
        // connect read the root folder
        assertEquals(set("docs"), names(remote.getDirs()));
        assertEquals(set("report.txt", "notes.txt"), names(remote.getFiles()));
        String report = uid(remote.getFiles(), "report.txt");
        // A UID is 16 lowercase hex digits.
        assertTrue(report, report.matches("[0-9a-f]{16}"));

        assertEquals(1, remote.openPath("//docs"));
        assertEquals(set("planning.txt"), names(remote.getFiles()));

        assertEquals(1, remote.openPath("//any:/report"));
        // A query result is named by its path from the root, /report.txt, yet carries the same UID
        // as in the plain listing.
        assertEquals(report, uid(remote.getFiles(), "/report.txt"));

        // openPath returns the number of entries listed: the virtual root has the three category
        // folders and no files.
        assertEquals(3, remote.openPath("//virtual:"));
        assertEquals(set("name:", "ext:", "mod-date:"), names(remote.getDirs()));
        assertEquals(0, remote.getFiles().size());

        // a missing folder lists nothing
        assertEquals(0, remote.openPath("//nosuch"));
        assertEquals(0, remote.getDirs().size() + remote.getFiles().size());
    }

    @Test
    public void b_getVirtualsNamesEachVirtualFolder() throws IOException
    {
        comms.send("getVirtuals");
        String reply = comms.receiveReply();
        assertTrue(reply, reply.startsWith("virtuals: 3"));
        // substring(11) drops the 11-character head "virtuals: 3", leaving the folder names.
        assertEquals(set("name:", "ext:", "mod-date:"), set(reply.substring(11).split("\n")));
    }

    @Test
    public void c_getTimeStampOfQueryIsTheDataFolderTime() throws IOException
    {
        comms.send("getTimeStamp //any:/report");
        String reply = comms.receiveReply();
        assertTrue(reply, reply.startsWith("Timestamp: "));
        // substring(11) drops "Timestamp: " (11 characters); the time, in milliseconds, must lie
        // between 2 s before setup began and now.
        long time = Long.parseLong(reply.substring(11));
        assertTrue(reply, time >= started - 2000 && time <= System.currentTimeMillis());

        // a real folder has none (-1)
        comms.send("getTimeStamp //docs");
        assertEquals("", comms.receiveReply());
    }

    @Test
    public void d_getUidGivesHostAndUidAndMakesMissingEntries()
    {
        remote.openPath("//");
        // resolveUid answers host/UID; for an existing file the UID is the one in the root
        // listing.
        assertEquals("localhost/" + uid(remote.getFiles(), "report.txt"), comms.resolveUid("//report.txt"));

        // For a path with no entry, resolveUid creates the file on the serving phone and returns
        // its new UID, which the next root listing shows.
        String made = comms.resolveUid("//made.txt");
        assertTrue(made, made.matches("localhost/[0-9a-f]{16}"));
        assertTrue(server.file("E:/Images/dessy/made.txt").exists());
        remote.openPath("//");
        assertEquals(made, "localhost/" + uid(remote.getFiles(), "made.txt"));
    }

    @Test
    public void e_readMetadataOfAFileInAFolder()
    {
        remote.openPath("//docs");
        remote.setIndex(0);
        Map fields = remote.getMetadata();
        // The name: field is "plan", not the file's base name, and the extension is held apart in
        // ext:.
        assertEquals("plan", fields.get("name:"));
        assertEquals("txt", fields.get("ext:"));
    }

    @Test
    public void f_tagFileTagsTheSelectedFile()
    {
        remote.openPath("//any:/report");
        remote.setIndex(0);
        // tagEntry tags the entry chosen by setIndex; the new tag then opens as folder
        // //tag:/urgent holding that file.
        assertTrue(remote.tagEntry("tag:", "urgent"));
        assertEquals(1, remote.openPath("//tag:/urgent"));
        assertEquals(set("/report.txt"), names(remote.getFiles()));
    }

    @Test
    public void g_syncFilesIsNotSupported() throws IOException
    {
        comms.send("syncFiles //");
        assertEquals("Sorry, not supported yet.\n", comms.receiveReply());
    }

    @Test
    public void h_bloomFilterRulesOutAPhoneLackingAWord()
    {
        assertTrue(remote.bloomMatch(words("report")));
        // the index holds "notes" as its stem, as a query for it finds it
        assertTrue(remote.bloomMatch(words("notes")));
        // a bare category, as the client's search gives it, stands for all its values
        assertTrue(remote.bloomMatch(words("ext:")));
        // Words are combined: one word absent from every index, zzqx, rules the phone out, while
        // "or:" between words lets report alone match.
        assertFalse(remote.bloomMatch(words("report", "zzqx")));
        assertTrue(remote.bloomMatch(words("zzqx", "or:", "report")));
        // bloomDetect gives -2 here for a query the filter rules out, and nothing is listed.
        assertEquals(-2, remote.bloomDetect("//any:/zzqx", words("zzqx")));
        assertEquals(0, remote.getDirs().size() + remote.getFiles().size());
    }

    @Test
    public void i_emptyAndMalformedCommandsGetNoReply()
    {
        // Empty, incomplete, unknown and argument-short commands; any reply to them would be read
        // by the openPath below instead of its own.
        comms.send("");
        comms.send("readdir");
        comms.send("nosuch //");
        comms.send("tagFile //report.txt");
        // the next command gets its own reply
        assertEquals(1, remote.openPath("//docs"));
        assertEquals(set("planning.txt"), names(remote.getFiles()));
    }

    @Test
    public void j_droppedConnectionEndsItsExecutor() throws InterruptedException
    {
        int before = count(CLEAN_EXIT);
        // At least one clean exit is already logged, from the throwaway connection dropped in
        // setup.
        assertTrue(log.toString(), before >= 1);
        remote.disconnect();
        // Polls up to 50 times 100 ms apart (5 s) for the count to rise.
        for (int i = 0; i < 50 && count(CLEAN_EXIT) == before; i++)
            Thread.sleep(100);
        // Exactly one more, so only this connection's executor ended.
        assertEquals(before + 1, count(CLEAN_EXIT));
    }
}
