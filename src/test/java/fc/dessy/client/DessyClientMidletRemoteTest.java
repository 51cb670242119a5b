/*
 * Drives the client MIDlet in this JVM against a serving phone started as a second process,
 * through the MIDlet's commands and the results browser. boot starts a web-search proxy and the
 * serving phone with crawling and sync serving on, then waits for the server's indexing log line.
 * It then boots the local MIDlet and waits for its main form. The tests share the MIDlet, its tabs
 * and the server in name order: a_ opens the remote tab that d_ and e_ search, and z_ exits and
 * checks that the remote link is closed. The helpers and static fields come from
 * DessyClientMidletTest.
 */
package fc.dessy.client;

import static fc.dessy.client.DessyClientMidletTest.*;
import static org.junit.Assert.*;

import fc.dessy.client.location.SearchLocation;
import fc.dessy.mds.WebSearch;
import fc.test.Phone;
import fc.util.midp.ds.ArrayList;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client MIDlet connected to a serving phone (a second JVM with the serving phone's config):
 * Connect…, the Remote tab, remote search, metadata and tagging there. The tests run in name order;
 * the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DessyClientMidletRemoteTest
{
    static Process server;
    static StringBuffer serverLog;
    /**
     * The serving phone's remote-API address, also the name its tab takes in locationsByName.
     */
    static final String REMOTE = "localhost:8889";

    @BeforeClass
    public static void boot() throws Exception
    {
        WebSearch.useProxy(WebSearch.start());
        Phone serving = new Phone();
        serving.write("E:/Images/dessy/report.txt", "x");
        serving.write("E:/Images/dessy/shared/notes.txt", "x");
        // Only the serving phone has syxaw.sync.serve=true; both phones name port 8891.
        serving.config("fc.dessy.indexing.crawl=true", "syxaw.sync.serve=true", "syxaw.sync.port=8891",
            "fc.dessy.DessyMain");
        server = serving.start(DessyClientMidlet.class.getName());
        serverLog = Phone.output(server);
        Phone phone = new Phone();
        phone.write("E:/Images/dessy/invoice.pdf", "x");
        phone.config("fc.dessy.indexing.crawl=true", "syxaw.sync.port=8891", "fc.dessy.DessyMain");
        // the serving phone has indexed its files (when it has been quiet for 10 s)
        await("serving phone indexed", new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Polled by the 40 s await, well past the crawler's 10 s quiet period.
                return serverLog.indexOf("Indexing  took") >= 0;
            }
        });
        // The MIDlet and browser go into DessyClientMidletTest's static fields, which its helpers
        // location, listing, search and tag read.
        midlet = (DessyClientMidlet) phone.boot(DessyClientMidlet.class.getName());
        browser = midlet.resultsBrowser;
        await("Dessy initialized", new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Two items on the main form and a Local tab mean start-up has finished.
                return DessyClientMidlet.getMainForm().size() == 2 && location("Local") != null;
            }
        });
    }

    @AfterClass
    public static void stop()
    {
        // Ends the serving process without waiting for it.
        server.destroy();
    }

    static void connect(String address) throws Exception
    {
        ((TextField) field(midlet, "urlField")).setString(address);
        // Fires the connect command as if chosen on the URL field; callers then poll for the
        // outcome.
        midlet.commandAction(command(DessyClientMidlet.class, "connectCommand"), (TextField) field(midlet, "urlField"));
    }

    @Test
    public void a_connectOpensARemoteTabWithTheRootListing() throws Exception
    {
        connect(REMOTE);
        await("remote tab", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return location(REMOTE) != null;
            }
        });
        // The first remote tab takes id 2, after Internet (0) and Local (1).
        assertSame(location(REMOTE), DessyClientFunctions.locationsById.get(2));
        // The remote root lists the shared folder before report.txt, both shown as paths from the
        // root.
        assertEquals(Arrays.asList("/shared", "/report.txt"), listing(REMOTE));
        // The address is saved in the connection history.
        assertEquals(REMOTE, ((DessyClientFunctions) field(midlet, "functions")).connectionDb.getHistory()[0]);
    }

    @Test
    public void b_refusedAddressIsReportedOnTheStatusForm() throws Exception
    {
        // Nothing listens on 8899, so the failure goes to the status form and no tab is made.
        connect("localhost:8899");
        final Form status = (Form) field(midlet, "statusForm");
        shows(status);
        // The last status item holds the newest message.
        assertEquals("Failed to connect to localhost:8899\n", ((StringItem) status.get(status.size() - 1)).getText());
        assertNull(location("localhost:8899"));
    }

    @Test
    public void c_historyIsNewestFirstWithoutDuplicatesAndFillsTheConnectForm() throws Exception
    {
        final DessyClientFunctions functions = (DessyClientFunctions) field(midlet, "functions");
        connect("localhost");
        await("localhost tab", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return location("localhost") != null;
            }
        });
        connect(REMOTE);
        await("two more tabs", new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Internet, Local and a_'s remote tab plus two new ones make 5.
                return DessyClientFunctions.locationsById.size() == 5;
            }
        });
        // REMOTE, connected twice, appears once in the history.
        assertEquals(Arrays.asList("localhost", REMOTE), Arrays.asList(functions.connectionDb.getHistory()));
        // "Dessy initialized" (sent once at start, with no history then) fills the list now
        DessyClientMidlet.getMainForm().delete(1);
        midlet.warn("Dessy initialized");
        final ChoiceGroup servers = (ChoiceGroup) field(midlet, "serverChoice");
        await("saved servers", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return servers.size() == 2;
            }
        });
        // The saved servers fill the choice list in history order, and the URL field takes the
        // first of them.
        assertEquals("localhost", servers.getString(0));
        assertEquals(REMOTE, servers.getString(1));
        assertEquals("localhost", ((TextField) field(midlet, "urlField")).getString());
    }

    @Test
    public void d_searchListsRemoteMatchesAndSkipsARemoteThatTheFilterRulesOut() throws Exception
    {
        // The remote tab finds the serving phone's report; only the local phone has invoice.pdf.
        search("report", REMOTE, "/report.txt");
        search("invoice", "Local", "/invoice.pdf");
        // After the invoice search the remote tab lists nothing, and its filter rejects the word
        // invoic.
        assertEquals(0, location(REMOTE).getResultCount());
        ArrayList words = new ArrayList();
        words.add("invoic");
        assertFalse(location(REMOTE).bloomMatch(words));
    }

    @Test
    public void e_remoteMetadataAndTagging() throws Exception
    {
        search("report", REMOTE, "/report.txt");
        // Moves right through the tabs until the selected one is the remote tab.
        while (DessyClientFunctions.locationsById.get(field(browser, "selectedIndex")) != location(REMOTE))
            browser.traverse(Canvas.RIGHT, 240, 300, new int[4]);
        final Form metadata = (Form) field(browser, "metadataForm");
        browser.commandAction(command(browser, "metadataCommand"), browser);
        shows(metadata);
        String fields = "";
        for (int i = 0; i < metadata.size(); i++)
            fields += metadata.get(i).getLabel() + ((StringItem) metadata.get(i)).getText() + ";";
        // Each field reads as label plus text, so name:report; means the name: field reads report.
        assertTrue(fields, fields.contains("name:report;") && fields.contains("ext:txt;"));
        // The tag goes onto the remote file, so a remote tag:shared query finds it.
        tag("shared");
        search("tag:shared", REMOTE, "/report.txt");
    }

    @Test
    public void z_exitDisconnectsTheRemotePhone() throws Exception
    {
        SearchLocation remote = location(REMOTE);
        midlet.commandAction(command(DessyClientMidlet.class, "exitCommand"), DessyClientMidlet.getMainForm());
        // The remote tab is kept before exit; after the exit command its comms report no
        // connection.
        assertFalse(((DessyComms) field(remote, "comms")).isConnected());
    }
}
