package fc.dessy;

import static org.junit.Assert.*;

import fc.dessy.api.DessyApi;
import fc.dessy.api.IndexKeeper;
import fc.dessy.api.LiveQueryServer;
import fc.dessy.api.SecureRemoteApi;
import fc.dessy.indexing.RealKeywords;
import fc.dessy.indexing.helper.HelperRegistry;
import fc.dessy.indexing.helper.IndexingHelper;
import fc.dessy.lang.TextLib;
import fc.dessy.mds.StoredObject;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.hierfs.SyxawFile;
import fc.test.Phone;
import fc.util.connection.MIDPConnection;
import fc.util.connection.MessageConnection;
import fc.util.dessy.Launcher;
import fc.util.dessy.SyncMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The search engine on one phone, started from the Launcher as the program is: the crawler indexes
 * the files made here (by name:, ext:, mod-date: and tags), and queries are read as virtual
 * folders. The tests run in name order; the last one changes the data folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest
{
    private static Phone phone;

    /** The synchronisation port of the phone, where nothing answers unless a test listens. */
    private static int syncPort;

    private static final String TODAY = LocalDate.now().toString();

    /** Yesterday noon. */
    private static final long YESTERDAY =
        LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @BeforeClass
    public static void indexOnce() throws Exception
    {
        phone = new Phone();
        for (String name : new String[] { "report.txt", "report.csv", "budget.csv", "gone.log",
            "old.txt", "docs/report.xml", "docs/planning.txt" })
            phone.write("E:/Images/dessy/" + name, "x");
        phone.file("E:/Images/dessy/old.txt").setLastModified(YESTERDAY);
        ServerSocket free = new ServerSocket(0);
        syncPort = free.getLocalPort();
        free.close();
        phone.config("fc.dessy.indexing.crawl=true", "fc.dessy.indexing.syncdatadir=true", "syxaw.sync.port=" + syncPort);
        phone.boot();
        new Launcher().launch();
        // the crawler's files are indexed together once it has been quiet for 10 s
        waitFor("//mod-date:/today", "/docs/planning.txt");
        waitFor("//any:/report", "/docs/report.xml");
    }

    /** The entries of a query folder, without their UID lines, in order. */
    private static List<String> ls(String query)
    {
        String[] entries = DessyApi.readDirNames(Syxaw.getFile(DessyApi.expandPath(query)));
        List<String> names = new ArrayList<String>();
        for (String entry : entries)
            names.add(entry.substring(0, entry.indexOf('\n')));
        return names;
    }

    /** The UID of the file of an entry such as "f/docs/report.xml". */
    private static String uid(String entry)
    {
        return Syxaw.getFile("/" + entry.substring(1)).getUid().toHexString();
    }

    private static HashSet<String> set(String... entries)
    {
        return new HashSet<String>(Arrays.asList(entries));
    }

    /** Polls a query (at most 30 s) until it lists the file. */
    private static void waitFor(String query, String file) throws InterruptedException
    {
        for (int i = 0; i < 150 && !ls(query).contains("f" + file); i++)
            Thread.sleep(200);
        assertTrue(ls(query).toString(), ls(query).contains("f" + file));
    }

    @Test
    public void a_wordFolderListsTheFilesHoldingTheWord()
    {
        String[] entries = DessyApi.readDirNames(Syxaw.getFile(DessyApi.expandPath("//any:/report")));
        HashSet<String> got = new HashSet<String>();
        for (String entry : entries)
        {
            String[] lines = entry.split("\n");
            assertEquals(entry, uid(lines[0]), lines[1]);
            got.add(lines[0]);
        }
        assertEquals(set("f/report.txt", "f/report.csv", "f/docs/report.xml"), got);
    }

    @Test
    public void b_prefixesAndStemmedWords()
    {
        assertEquals(set("f/report.csv", "f/budget.csv"), new HashSet<String>(ls("//ext:/csv")));
        // "planning" is indexed and asked for as its stem
        assertEquals(Arrays.asList("f/docs/planning.txt"), ls("//name:/planning"));
        assertEquals(set("f/report.txt", "f/report.csv", "f/docs/report.xml"), new HashSet<String>(ls("//any:/reports")));
        assertEquals(0, ls("//any:/nowhere").size());
    }

    @Test
    public void c_twoWordsIntersectAndOrUnites()
    {
        assertEquals(Arrays.asList("f/report.csv"), ls("//any:/report/any:/csv"));
        // a word that no file holds empties the intersection, also when it comes second
        assertEquals(0, ls("//any:/report/any:/nowhere").size());
        // report/csv or report/xml
        assertEquals(set("f/report.csv", "f/docs/report.xml"),
            new HashSet<String>(ls("//any:/report/ext:/csv/or:/ext:/xml")));
    }

    @Test
    public void d_realFolderRootAndValueFolders()
    {
        assertEquals(Arrays.asList("f/docs/report.xml"), ls("//docs/any:/report"));
        assertEquals(set("dname:", "dext:", "dmod-date:"), new HashSet<String>(ls("//virtual:")));
        assertEquals(set("dtxt", "dcsv", "dxml", "dlog"), new HashSet<String>(ls("//ext:")));
        // a value folder inside a query lists the values of its results only
        assertEquals(Arrays.asList("dcsv"), ls("//any:/budget/ext:"));
    }

    @Test
    public void e_modDateTodayAndYesterday()
    {
        assertEquals(set("f/report.txt", "f/report.csv", "f/budget.csv", "f/gone.log", "f/docs/report.xml",
            "f/docs/planning.txt"), new HashSet<String>(ls("//mod-date:/today")));
        assertEquals(Arrays.asList("f/old.txt"), ls("//mod-date:/yesterday"));
    }

    @Test
    public void f_taggedFileIsFoundUnderItsTag()
    {
        DessyApi.tagFile(Syxaw.getFile("//report.txt"), "tag:urgent");
        DessyApi.tagFile(Syxaw.getFile("//budget.csv"), "urgent"); // no namespace: ignored
        assertEquals(Arrays.asList("f/report.txt"), ls("//tag:/urgent"));
        assertEquals(Arrays.asList("f/report.txt"), ls("//any:/urgent"));
        assertTrue(ls("//virtual:").contains("dtag:"));
    }

    @Test
    public void g_fileHoldingTheWordInNameAndTagRanksFirst()
    {
        // Tag the report file that comes last on equal scores (the highest UID) with the word.
        String last = null;
        for (String entry : ls("//any:/report"))
            if (last == null || Long.parseLong(uid(entry), 16) > Long.parseLong(uid(last), 16))
                last = entry;
        DessyApi.tagFile(Syxaw.getFile("/" + last.substring(1)), "tag:report");
        // a word that is stored as its stem is counted as its stem
        assertEquals(last, ls("//any:/reports").get(0));
    }

    @Test
    public void h_metadataGivesWordsPerIndexName() throws IOException
    {
        SyxawFile file = Syxaw.getFile("//budget.csv");
        DessyApi.tagFile(file, "tag:travel");
        InputStream in = DessyApi.openMetadata(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            bytes.write(b);
        String text = bytes.toString();
        assertTrue(text, text.startsWith("Metadata for file " + file + "\n"));
        assertTrue(text, Arrays.asList(text.split("\n")).containsAll(Arrays.asList("name: budget", "ext: csv", "tag: travel")));
        assertTrue(text, text.matches("(?s).*\nmod-date: ([^\n]* )?" + TODAY + "[ \n].*"));

        Map<String, List<String>> words = new HashMap<String, List<String>>();
        List<String> values = null;
        for (String line : new RealKeywords(false, file.getUid().toHexString()).getKeywords().split("\n"))
            if (line.endsWith(":"))
                words.put(line, values = new ArrayList<String>());
            else
                values.add(line);
        assertEquals(Arrays.asList("budget"), words.get("name:"));
        assertEquals(Arrays.asList("csv"), words.get("ext:"));
        assertEquals(Arrays.asList("travel"), words.get("tag:"));
        assertTrue(words.toString(), words.get("mod-date:").contains(TODAY));
        assertNull(DessyApi.openMetadata(null));
    }

    @Test
    public void i_liveQueryClientIsSentItsQueryWhenTheIndexChanges() throws Exception
    {
        final MessageConnection client = MIDPConnection.open("localhost", 8890);
        client.sendString("//tag:/live");
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        Thread reader = new Thread()
        {
            public void run()
            {
                try
                {
                    for (byte[] b; (b = client.receiveBytes()) != null;)
                        received.add(new String(b));
                } catch (IOException e)
                {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        // the server registers the query on its own thread: change the index until it tells
        String message = null;
        for (int i = 0; i < 50 && message == null; i++)
        {
            DessyApi.tagFile(Syxaw.getFile("//report.csv"), "tag:live");
            message = received.poll(200, TimeUnit.MILLISECONDS);
        }
        client.close();
        assertEquals("//tag:/live", message);
    }

    /** A stored object (no file) of the given name and text. */
    private static StoredObject object(final String name, final String text)
    {
        return new StoredObject()
        {
            public InputStream openStream()
            {
                return new ByteArrayInputStream(text.getBytes());
            }

            public String getName()
            {
                return name;
            }
        };
    }

    @Test
    public void j_storedObjectIsIndexedUnderItsName()
    {
        IndexKeeper.indexObject(object("zeppelin", "airship notes"));
        WordCountSet hits = IndexKeeper.queryWordCounts("name:zeppelin");
        assertNotNull(hits);
        assertEquals(1, hits.size());
    }

    /** The terms the mail helper gives for each of its prefixes, asked in turn as the index asks. */
    private static Map<String, List<String>> mailTerms(String text)
    {
        IndexingHelper mail = HelperRegistry.getHelpers("text/x-mail")[0];
        mail.setStoredObject(object("mail", text));
        Map<String, List<String>> terms = new HashMap<String, List<String>>();
        for (String prefix : mail.getPrefixes())
        {
            terms.put(prefix, new ArrayList<String>());
            for (String term; (term = mail.nextTerm(prefix)) != null;)
                terms.get(prefix).add(term);
        }
        return terms;
    }

    @Test
    public void k_mailHeadersAfterAMissingOneAreIndexed()
    {
        assertEquals(Arrays.asList("bob"), mailTerms("From: ann\nTo: bob\n\nhello\n").get("to:"));
        Map<String, List<String>> terms = mailTerms("Subject: holiday\nTo: bob\n\nhello\n");
        assertEquals(Arrays.asList("holidai"), terms.get("subject:"));
        assertEquals(Arrays.asList("bob"), terms.get("to:"));
    }

    @Test
    public void l_plainInputOfTermsSetsAndKeywords()
    {
        // a space and separators only leave no term
        assertNull(TextLib.toTerm(" --", false, false));
        // a cleared set counts nothing, also once stored and read back
        WordCountSet set = new WordCountSet();
        set.addId(1);
        set.addId(2);
        set.clear();
        set.addId(3);
        assertEquals(1, set.getTotal());
        assertEquals(1, WordCountSet.deserialize(WordCountSet.serialize(set)).getTotal());
        assertEquals("RealKeywords: 0 chars.", new RealKeywords(false, "").toString());
    }

    /** Keeps the errors a synchronisation reports. */
    private static class Errors extends LinkedBlockingQueue<String> implements SyncMonitor
    {
        public void info(String message)
        {
        }

        public void warn(String message)
        {
        }

        public void error(String message)
        {
            add(message);
        }

        public void updateTraffic(long bytesUp, long messagesUp, long bytesDown, long messagesDown)
        {
        }

        /** The next error (at most 10 s), which must name the text. */
        void expect(String text) throws InterruptedException
        {
            String e = poll(10, TimeUnit.SECONDS);
            assertTrue(e, e != null && e.contains(text));
        }
    }

    /** A list of the files, each linked to an object of a phone at the sync port. */
    private static fc.util.midp.ds.ArrayList linked(String... paths)
    {
        fc.util.midp.ds.ArrayList files = new fc.util.midp.ds.ArrayList();
        for (String path : paths)
        {
            SyxawFile f = Syxaw.getFile(path);
            f.link("localhost/1", Integer.valueOf(-1), Boolean.TRUE, Boolean.TRUE, true, true);
            files.add(f);
        }
        return files;
    }

    @Test
    public void m_syncFilesOfAQueryThatDoesNotParseAndOfAListAfterASyncFile() throws Exception
    {
        assertEquals("No files to synchronize.", DessyApi.syncFiles(Syxaw.getFile(DessyApi.expandPath("//nosuch/any:/report")), null));
        // nothing answers at the sync port: each sync fails and tells so
        Errors errors = new Errors();
        linked("//docs");
        DessyApi.syncFiles(Syxaw.getFile("//docs"), errors);
        errors.expect("/docs: ");
        DessyApi.syncList(linked("//report.txt"), errors);
        errors.expect("/report.txt: ");
    }

    @Test
    public void n_syncsAskedForDuringASyncRunAfterIt() throws Exception
    {
        Errors errors = new Errors();
        // a phone that takes the sync's connection and does not answer until it is closed
        ServerSocket hold = new ServerSocket(syncPort);
        hold.setSoTimeout(10000);
        DessyApi.syncList(linked("//report.txt"), errors);
        Socket held = hold.accept();
        DessyApi.syncFiles(Syxaw.getFile("//"), errors); // the whole tree, which is not linked
        held.close();
        errors.expect("/report.txt: ");
        errors.expect("Not linked: " + Syxaw.getFile("//"));

        // files, then the whole tree, asked for during a sync
        DessyApi.syncList(linked("//report.txt"), errors);
        held = hold.accept();
        DessyApi.syncList(linked("//docs"), errors);
        DessyApi.syncFiles(Syxaw.getFile("//"), errors);
        hold.close();
        held.close();
        errors.expect("/report.txt: ");
        errors.expect("Not linked: ");
        errors.expect("/docs: ");
        // and later ones still run
        DessyApi.syncList(linked("//report.txt"), errors);
        errors.expect("/report.txt: ");
    }

    @Test
    public void o_serversFindingTheirPortTakenEnd()
    {
        // this phone's own servers hold the ports
        new SecureRemoteApi(8889).run();
        new LiveQueryServer(8890).run();
    }

    @Test
    public void z_dataFolderChangesAreReindexedOrDropped() throws Exception
    {
        phone.file("E:/Images/dessy/old.txt").setLastModified(System.currentTimeMillis());
        phone.file("E:/Images/dessy/gone.log").delete();
        phone.write("E:/Images/dessy/gone.dat", "x");
        // one more file of yesterday, seen by a later pass (once a second) than the change of
        // old.txt, so that it is indexed after old.txt has left yesterday
        Thread.sleep(2000);
        phone.write("E:/Images/dessy/copy.txt", "x").setLastModified(YESTERDAY);
        waitFor("//ext:/dat", "/gone.dat");
        waitFor("//name:/copy", "/copy.txt");
        waitFor("//mod-date:/today", "/old.txt");
        // the deleted file is dropped, with the value only it held, and a new file that holds its
        // name is found
        assertEquals(Arrays.asList("f/gone.dat"), ls("//name:/gone"));
        assertEquals(set("dtxt", "dcsv", "dxml", "ddat"), new HashSet<String>(ls("//ext:")));
        assertEquals(Arrays.asList("f/copy.txt"), ls("//mod-date:/yesterday"));
    }
}
