/*
 * Boots one phone with crawling on and drives the client MIDlet through its commands, forms and
 * the results browser's key handling, reading private fields by reflection. boot writes a few
 * files, waits for the main form and the Local tab, then searches until the crawler's index
 * answers. The helpers are shared with the remote test and poll: await retries a condition every
 * 200 ms, and search resends the Search command until a tab lists exactly the expected entries.
 * listing turns a tab's folders and files into root paths. The tests run in name order on one
 * MIDlet, and later ones start from the screens and tags earlier ones left.
 */
package fc.dessy.client;

import static org.junit.Assert.*;

import fc.dessy.DessyConfig;
import fc.dessy.client.location.SearchLocation;
import fc.dessy.mds.WebSearch;
import fc.syxaw.fs.Syxaw;
import fc.test.Phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client MIDlet on one phone, driven through its own commands and the results browser's keys:
 * the Local tab lists this phone's files that the crawler indexed. The tests run in name order; the
 * last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DessyClientMidletTest
{
    /**
     * Set by boot here or in the remote test, which imports both statically.
     */
    static DessyClientMidlet midlet;
    static TabbedBrowser browser;

    @BeforeClass
    public static void boot() throws Exception
    {
        WebSearch.useProxy(WebSearch.start());
        Phone phone = new Phone();
        for (String name : new String[] { "report.pdf", "holiday.txt", "docs/planning.txt",
            "docs/minutes-of-the-quarterly-planning-meeting-with-the-regional-offices.memo" })
            phone.write("E:/Images/dessy/" + name, "x");
        // Crawling is switched on so that the Local tab has indexed files to list.
        phone.config("fc.dessy.indexing.crawl=true", "fc.dessy.DessyMain");
        midlet = (DessyClientMidlet) phone.boot(DessyClientMidlet.class.getName());
        browser = midlet.resultsBrowser;
        await("Dessy initialized", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return DessyClientMidlet.getMainForm().size() == 2 && location("Local") != null;
            }
        });
        // the crawler's files are indexed together once it has been quiet for 10 s
        search("report", "Local", "/report.pdf");
    }

    static Object field(Object o, String name) throws Exception
    {
        // A Class argument reads a static field of that class, any other object an instance field
        // of its own class; getDeclaredField does not look in superclasses.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static Command command(Object o, String name) throws Exception
    {
        return (Command) field(o, name);
    }

    static SearchLocation location(String name)
    {
        // Tabs are registered by name, such as Local, Internet or the address typed for a remote.
        return (SearchLocation) DessyClientFunctions.locationsByName.get(name);
    }

    /** The entries a location lists, as the browser shows them. */
    static List<String> listing(String name)
    {
        SearchLocation loc = location(name);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < loc.getResultCount(); i++)
        {
            // Index i runs over folders first, then files: with 1 folder and 2 files, i = 1 gives
            // files.get(0).
            Object item = i < loc.getDirs().size() ? loc.getDirs().get(i) : loc.getFiles().get(i - loc.getDirs().size());
            shown.add(loc.toRootPath((String) item));
        }
        return shown;
    }

    /** Waits until the display shows the screen. */
    static void shows(final Object screen) throws Exception
    {
        await("shows " + screen, new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Identity check against the display's current screen.
                return DessyClientMidlet.getDisplay().getCurrent() == screen;
            }
        });
    }

    /** Polls (at most 40 s) until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        // 200 tries 200 ms apart make 40 s; the assertion calls the condition once more, so one
        // that holds just after the loop still passes.
        for (int i = 0; i < 200 && !condition.call(); i++)
            Thread.sleep(200);
        assertTrue(what, condition.call());
    }

    /**
     * Types the words into the search field and chooses Search, again each second, until the tab
     * lists the entries (at most 40 s).
     */
    static void search(String words, String tab, String... shown) throws Exception
    {
        TextField field = (TextField) field(midlet, "searchField");
        field.setString(words);
        if (shown.length > 0)
            location(tab).search(0, null); // so that only this search can list them
        // i == 0 forces one pass so that Search goes out even when the tab already lists the
        // entries; it is resent every fifth pass (1 s) while the listing differs.
        for (int i = 0; i < 200 && (i == 0 || !listing(tab).equals(Arrays.asList(shown))); i++)
        {
            if (i % 5 == 0)
                midlet.commandAction(command(DessyClientMidlet.class, "searchCommand"), field);
            Thread.sleep(200);
        }
        assertEquals(words + " in " + tab, Arrays.asList(shown), listing(tab));
    }

    @Test
    public void a_startShowsSearchAndTabsAndReadsTheConfigFirst()
    {
        Form main = DessyClientMidlet.getMainForm();
        // The main form holds the search field and the browser; tab ids 0 and 1 are Internet and
        // Local.
        assertEquals(2, main.size());
        assertEquals("Search", main.get(0).getLabel());
        assertSame(browser, main.get(1));
        assertEquals("Internet", ((SearchLocation) DessyClientFunctions.locationsById.get(0)).getName());
        assertEquals("Local", ((SearchLocation) DessyClientFunctions.locationsById.get(1)).getName());
        // fc.dessy.indexing.crawl=true came from the config file, read before DessyConfig
        assertTrue(DessyConfig.crawlEnabled);
    }

    @Test
    public void b_localSearchListsMatchingFilesOrNoEntries() throws Exception
    {
        // "Reports" still finds report.pdf, so a query word need not equal the file name.
        search("Reports", "Local", "/report.pdf");
        search("ext:pdf", "Local", "/report.pdf");
        search("name:planning", "Local", "/docs/planning.txt");
        search("planning ext:txt", "Local", "/docs/planning.txt");
        // With no expected entries, search waits for an empty listing.
        search("nowhere", "Local");
        assertTrue(location("Local").isEmpty()); // the browser paints "No entries"
    }

    @Test
    public void c_browseTabsCursorAndClearKeyGoesUp() throws Exception
    {
        // An empty query lists the root: the docs folder first, then the files.
        search("", "Local", "/docs", "/report.pdf", "/holiday.txt");
        int[] rect = new int[4];
        // RIGHT moves from tab 0 to tab 1, and from the last tab it returns false.
        assertTrue(browser.traverse(Canvas.RIGHT, 240, 300, rect));
        assertEquals(1, field(browser, "selectedIndex"));
        assertFalse(browser.traverse(Canvas.RIGHT, 240, 300, rect));
        SearchLocation local = location("Local");
        browser.traverse(Canvas.DOWN, 240, 300, rect); // takes focus
        // Taking focus leaves the cursor at -1, before the first entry; the next two DOWNs reach
        // index 1, report.pdf.
        assertEquals(-1, local.getIndex());
        browser.traverse(Canvas.DOWN, 240, 300, rect);
        browser.traverse(Canvas.DOWN, 240, 300, rect);
        assertEquals("/report.pdf", local.toRootPath(local.getCurrentItem()));
        // UP goes back to /docs, the folder opened below.
        browser.traverse(Canvas.UP, 240, 300, rect);
        // the folder entry opens by the browser's Browse command
        Command browse = command(browser, "browseCommand");
        // Item's private commands vector holds the commands added to the browser; Browse must be
        // among them with the folder selected.
        Field commands = Item.class.getDeclaredField("commands");
        commands.setAccessible(true);
        assertTrue(((Vector<?>) commands.get(browser)).contains(browse));
        browser.commandAction(browse, browser);
        await("into the folder", new Callable<Boolean>()
        {
            public Boolean call()
            {
                // docs holds planning.txt and the memo file.
                return listing("Local").size() == 2;
            }
        });
        // -8 is sent as the clear key, which goes up one folder.
        browser.keyPressed(-8);
        await("up a folder", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return listing("Local").contains("/report.pdf");
            }
        });
        // LEFT from the Local tab reaches Internet at index 0.
        assertTrue(browser.traverse(Canvas.LEFT, 240, 300, rect));
        assertEquals(0, field(browser, "selectedIndex"));
    }

    @Test
    public void d_metadataListsTheFieldsOfTheSelectedEntryWrapped() throws Exception
    {
        search("ext:memo", "Local", "/docs/minutes-of-the-quarterly-planning-meeting-with-the-regional-offices.memo");
        // c_ left the browser on the Internet tab; RIGHT moves to Local, where the memo is listed.
        browser.traverse(Canvas.RIGHT, 240, 300, new int[4]);
        final Form metadata = (Form) field(browser, "metadataForm");
        browser.commandAction(command(browser, "metadataCommand"), browser);
        shows(metadata);
        List<String> labels = new ArrayList<String>();
        String name = null;
        for (int i = 0; i < metadata.size(); i++)
        {
            labels.add(metadata.get(i).getLabel());
            if ("name:".equals(metadata.get(i).getLabel()))
                name = ((StringItem) metadata.get(i)).getText();
        }
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("name:", "ext:", "mod-date:")));
        // The expected name is wrapped over three lines and ends at "offic", short of the file's
        // full name.
        assertEquals("minutes-of-the-quarterly-\nplanning-meeting-with-th\ne-regional-offic", name);
        // Back returns from the metadata form to the main form.
        midlet.commandAction(DessyClientMidlet.backCommand, metadata);
        shows(DessyClientMidlet.getMainForm());
    }

    /** Tags the selected entry of the browser's tab through the TagScreen. */
    static void tag(String words) throws Exception
    {
        browser.commandAction(command(browser, "tagCommand"), browser);
        TagScreen screen = (TagScreen) field(browser, "tagScreen");
        shows(screen);
        ((TextField) field(screen, "tagField")).setString(words);
        // TagScreen's own tag command is a static field of that class; it applies the words and
        // returns to the main form.
        screen.commandAction(command(TagScreen.class, "tagCommand"), screen);
        shows(DessyClientMidlet.getMainForm());
    }

    @Test
    public void e_tagScreenTagsTheSelectedEntry() throws Exception
    {
        search("report", "Local", "/report.pdf");
        // Genre:Rock and jazz are entered together, and the searches below find the file under
        // both genre:jazz and genre:rock, in lower case.
        tag("Genre:Rock jazz");
        search("genre:jazz", "Local", "/report.pdf");
        search("genre:rock", "Local", "/report.pdf");
        search("holiday", "Local", "/holiday.txt");
        tag("summer");
        search("tag:summer", "Local", "/holiday.txt");
        // tag: alone lists the tag values as entries, here /summer.
        search("tag:", "Local", "/summer");
        // Cancel returns; an Internet entry is not tagged
        browser.commandAction(command(browser, "tagCommand"), browser);
        TagScreen screen = (TagScreen) field(browser, "tagScreen");
        screen.commandAction(command(TagScreen.class, "cancelCommand"), screen);
        shows(DessyClientMidlet.getMainForm());
        // The title is kept after Cancel; with the Internet tab selected, the tag command must
        // leave it unchanged.
        String title = screen.getTitle();
        browser.traverse(Canvas.LEFT, 240, 300, new int[4]);
        browser.commandAction(command(browser, "tagCommand"), browser);
        assertEquals(title, screen.getTitle());
    }

    @Test
    public void f_statusLogShowsMessagesAndTraffic() throws Exception
    {
        midlet.warn("Sync of docs done");
        // Up 1500 B in 3000 ms and down 2 500 000 B in 4000 ms; the expected rates are 1500/3 =
        // 500 B/s and 2 500 000/4 = 625 000 B/s, shown as 625.0 KB/s, so 1 KB is 1000 B here.
        midlet.updateTraffic(1500, 3000, 2500000, 4000);
        midlet.commandAction(command(DessyClientMidlet.class, "statusLogCommand"), DessyClientMidlet.getMainForm());
        Form status = (Form) field(midlet, "statusForm");
        shows(status);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < status.size(); i++)
            shown.add(status.get(i).getLabel() + "=" + ((StringItem) status.get(i)).getText());
        // The warning item has no label, so it reads as null=.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("null=Sync of docs done\n",
            "Down B and S=2.5 MB in 4.0 s", "Down Rate=625.0 KB/s", "Up B and S=1.5 KB in 3.0 s", "Up Rate=500.0 B/s")));
    }

    @Test
    public void g_resumeKeepsTheScreens() throws Exception
    {
        Object servers = field(midlet, "serverChoice");
        midlet.pauseApp();
        midlet.startApp();
        // pauseApp then startApp must reuse the screens already built, not add to the main form.
        assertSame(servers, field(midlet, "serverChoice"));
        assertSame(browser, midlet.resultsBrowser);
        assertEquals(2, DessyClientMidlet.getMainForm().size());
    }

    @Test
    public void h_withoutARemoteNothingIsLinked()
    {
        // With no remote connected, linkToRemote returns false.
        assertFalse(DessyClientFunctions.linkToRemote(Syxaw.getFile("//report.pdf")));
    }

    @Test
    public void i_listConnectWithNoSavedServerTakesTheTypedAddress() throws Exception
    {
        TextField url = (TextField) field(midlet, "urlField");
        url.setString("localhost:8899");
        // With no saved server selected, connectSelectCommand takes the URL field's text.
        midlet.commandAction(command(DessyClientMidlet.class, "connectSelectCommand"), url);
        final Form status = (Form) field(midlet, "statusForm");
        // the status form is still shown from f_ until the display takes the main form
        await("connect failed", new Callable<Boolean>()
        {
            public Boolean call()
            {
                return ((StringItem) status.get(status.size() - 1)).getText().startsWith("Failed");
            }
        });
        shows(status);
        assertEquals("Failed to connect to localhost:8899\n", ((StringItem) status.get(status.size() - 1)).getText());
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception
    {
        midlet.commandAction(command(DessyClientMidlet.class, "exitCommand"), DessyClientMidlet.getMainForm());
        // After exit, the emulator's current MIDlet is no longer this one.
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
