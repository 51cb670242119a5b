package fc.dessy.sync;

import static org.junit.Assert.*;

import fc.dessy.api.DessyApi;
import fc.dessy.client.DessyClientFunctions;
import fc.dessy.client.DessyClientMidlet;
import fc.dessy.client.SyncWorker;
import fc.dessy.client.TabbedBrowser;
import fc.dessy.client.location.LocalLocation;
import fc.dessy.client.location.RemoteLocation;
import fc.dessy.client.location.SearchLocation;
import fc.dessy.querying.SyncThread;
import fc.syxaw.fs.Syxaw;
import fc.test.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;

/**
 * Two phones for the synchronisation tests: a serving phone in a JVM of its own (the sample
 * config/serving-phone.j9 and a few files) and, in the test JVM, a client phone running
 * DessyClientMidlet (config/client-phone.j9), connected to the serving phone through the MIDlet's
 * own Connect command with the remote tab selected.
 */
public abstract class TwoPhones
{
    static final String HOLIDAY = "holiday plans\n", AGENDA = "meeting agenda for tuesday\n",
        BUDGET = "quarterly budget numbers\n", LYRICS = "song lyrics\n";

    static Phone server, client;
    static Process serverProcess;
    static StringBuffer serverOut;
    static DessyClientMidlet midlet;
    static TabbedBrowser browser;
    static RemoteLocation remote;
    static LocalLocation local;

    /** Starts both phones; the client's config takes the extra lines first. */
    static void start(String... clientConfig) throws Exception
    {
        server = new Phone();
        server.write("E:/syxaw/j9/default.j9", new String(Files.readAllBytes(Paths.get("config/serving-phone.j9"))));
        server.write("E:/Images/dessy/holiday.txt", HOLIDAY);
        server.write("E:/Images/dessy/docs/agenda.txt", AGENDA);
        server.write("E:/Images/dessy/docs/budget.csv", BUDGET);
        server.write("E:/Images/dessy/music/lyrics.txt", LYRICS);
        serverProcess = server.start(DessyClientMidlet.class.getName());
        serverOut = Phone.output(serverProcess);
        // serving by then; its Bloom filter, which the client takes when it connects, holds the
        // indexed words
        waitFor("serving phone indexed", 30, () -> serverOut.indexOf("Indexing  took") >= 0);

        client = new Phone();
        client.write("E:/syxaw/j9/default.j9", String.join("\n", clientConfig) + "\n"
            + new String(Files.readAllBytes(Paths.get("config/client-phone.j9"))));
        // The Internet tab's web searches go to a closed port of this machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        midlet = (DessyClientMidlet) client.boot(DessyClientMidlet.class.getName());
        browser = (TabbedBrowser) field(midlet, "resultsBrowser");
        // Its own DessyMain cannot bind the ports the serving phone holds; it carries on.
        waitFor("local location", 30, () -> DessyClientFunctions.getLocalLocation() != null);
        local = (LocalLocation) DessyClientFunctions.getLocalLocation();
        TextField url = (TextField) field(midlet, "urlField");
        url.setString("localhost");
        midlet.commandAction((Command) field(midlet, "connectCommand"), url);
        waitFor("connected", 30, () -> DessyClientFunctions.getRemoteLocation() != null);
        remote = (RemoteLocation) DessyClientFunctions.getRemoteLocation();
        Method traverse = TabbedBrowser.class.getDeclaredMethod("traverse", int.class, int.class, int.class, int[].class);
        traverse.setAccessible(true);
        for (int i = 0; i < remote.getId(); i++)
            traverse.invoke(browser, Canvas.RIGHT, 200, 200, new int[4]);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        if (serverProcess == null)
            return;
        serverProcess.destroy();
        serverProcess.waitFor();
    }

    /** A field of the object (or of its class when static), whatever its access. */
    static Object field(Object o, String name) throws Exception
    {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e)
            {
                // look further up
            }
        throw new NoSuchFieldException(name);
    }

    /** Polls (at most secs seconds) until the condition holds; it is asked once a try. */
    static void waitFor(String what, int secs, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + secs * 1000L;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                fail("waited for " + what + (midlet == null ? "\n" + serverOut : "; status:\n" + status()));
            Thread.sleep(200);
        }
    }

    /** The content of a file below a phone's data folder, "" if missing. */
    static String read(Phone phone, String path) throws Exception
    {
        File f = phone.file("E:/Images/dessy/" + path);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** The texts of the client's status form. */
    static String status() throws Exception
    {
        Form form = (Form) field(midlet, "statusForm");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            text.append(item.getLabel()).append('=').append(((StringItem) item).getText()).append('\n');
        }
        return text.toString();
    }

    /** Selects the listed entry of the location with the name, and gives its UID. */
    static String select(SearchLocation loc, String name)
    {
        for (int i = 0; i < loc.getResultCount(); i++)
        {
            loc.setIndex(i);
            if (loc.getCurrentItem().startsWith(name + "\n"))
                return loc.getCurrentItem().substring(name.length() + 1);
        }
        throw new AssertionError(name + " not listed in " + loc.getDirs() + loc.getFiles());
    }

    /**
     * Waits until the sync worker and the sync thread, if started, wait for work, as a user's next
     * command comes much later.
     */
    static void idle() throws Exception
    {
        waitFor("sync threads idle", 10, () -> {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if ((t instanceof SyncWorker || t instanceof SyncThread) && t.getState() != Thread.State.WAITING)
                    return false;
            return true;
        });
    }

    /** Runs a command of the results browser, as its menu does. */
    static void command(Command cmd) throws Exception
    {
        idle();
        browser.commandAction(cmd, browser);
    }

    /** Searches with the MIDlet's Search command. */
    static void search(String words) throws Exception
    {
        TextField field = (TextField) field(midlet, "searchField");
        field.setString(words);
        midlet.commandAction((Command) field(midlet, "searchCommand"), field);
    }

    /** The first lines of the entries of a virtual folder of the client phone. */
    static String ls(String path) throws Exception
    {
        idle();
        StringBuilder names = new StringBuilder();
        for (String entry : DessyApi.readDirNames(Syxaw.getFile(DessyApi.expandPath(path))))
            names.append(entry, 0, entry.indexOf('\n')).append('|');
        return names.toString();
    }
}
