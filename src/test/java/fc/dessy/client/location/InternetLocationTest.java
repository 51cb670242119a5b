package fc.dessy.client.location;

import static org.junit.Assert.*;

import fc.dessy.client.DessyClientFunctions;
import fc.dessy.client.DessyClientMidlet;
import fc.dessy.mds.WebSearch;
import fc.test.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The client's "Internet" tab, driven through DessyClientMidlet's own commands with the web
 * search stand-in as this JVM's HTTP proxy.
 */
public class InternetLocationTest
{
    private static Object field(Class<?> c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static List<Object> list(fc.util.midp.ds.List l)
    {
        List<Object> out = new ArrayList<Object>();
        for (int i = 0; i < l.size(); i++)
            out.add(l.get(i));
        return out;
    }

    @Test
    public void searchMetadataAndDownload() throws Exception
    {
        WebSearch.useProxy(WebSearch.start());
        Phone phone = new Phone();
        phone.config("fc.dessy.indexing.crawl=true");
        DessyClientMidlet midlet = (DessyClientMidlet) phone.boot(DessyClientMidlet.class.getName());
        for (int i = 0; i < 150 && DessyClientFunctions.getLocalLocation() == null; i++)
            Thread.sleep(100);
        SearchLocation internet = DessyClientFunctions.getInternetLocation();
        TextField searchField = (TextField) field(DessyClientMidlet.class, midlet, "searchField");
        Command searchCommand = (Command) field(DessyClientMidlet.class, null, "searchCommand");

        searchField.setString("bloom filter");
        midlet.commandAction(searchCommand, searchField);
        for (int i = 0; i < 100 && internet.getFiles().size() == 0; i++)
            Thread.sleep(100);
        assertEquals("[Bloom filters explained, Peer to peer networks]", list(internet.getFiles()).toString());

        // the Internet tab is the first; the first DOWN takes focus, each next one moves a row
        Object browser = field(DessyClientMidlet.class, midlet, "resultsBrowser");
        Method traverse = browser.getClass().getDeclaredMethod("traverse", int.class, int.class, int.class, int[].class);
        traverse.setAccessible(true);
        for (int i = 0; i < 3; i++)
            traverse.invoke(browser, Canvas.DOWN, 240, 300, new int[4]);
        ((javax.microedition.lcdui.ItemCommandListener) browser).commandAction(
            (Command) field(browser.getClass(), browser, "metadataCommand"), (Item) browser);
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && !"Peer to peer networks".equals(display.getCurrent().getTitle()); i++)
            Thread.sleep(100);
        Form form = (Form) display.getCurrent();
        assertEquals("Peer to peer networks", form.getTitle());
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++)
            shown.add(form.get(i).getLabel() + " " + ((StringItem) form.get(i)).getText());
        java.util.Collections.sort(shown);
        assertEquals(2, shown.size());
        // long values are wrapped for the screen
        assertTrue(shown.toString(), shown.get(0).replace('\n', ' ').startsWith(
            "Description: In a peer to peer network every node is both a client and a server."));
        assertEquals("URL: http://pages.example/peer-to-peer.html", shown.get(1).replace("\n", ""));

        internet.syncFiles();
        for (String page : new String[] { "bloom-filter.html", "peer-to-peer.html" })
            assertArrayEquals(Files.readAllBytes(new File("stubs/web/pages/" + page).toPath()),
                Files.readAllBytes(phone.file("E:/Images/dessy/pages.example_" + page).toPath()));
        // Indexed once no file has been added for 10 s: by name (one term, the whole base name),
        // ext: and mod-date:, not by content. The client's Search finds them by ext:; a
        // typed name loses its '.', '_' and '-', so the name term is asked of the Local location.
        SearchLocation local = DessyClientFunctions.getLocalLocation();
        searchField.setString("ext:html");
        for (int i = 0; i < 60 && local.getFiles().size() < 2; i++)
        {
            midlet.commandAction(searchCommand, searchField);
            Thread.sleep(500);
        }
        assertEquals("[/pages.example_bloom-filter.html, /pages.example_peer-to-peer.html]", names(local));
        assertEquals(1, local.openPath("//name:/pages.example_bloom-filter"));
        assertEquals("[/pages.example_bloom-filter.html]", names(local));
    }

    /** The listed files of a location, without their UID lines. */
    private static String names(SearchLocation location)
    {
        List<String> names = new ArrayList<String>();
        for (Object entry : list(location.getFiles()))
            names.add(location.toRootPath((String) entry));
        java.util.Collections.sort(names);
        return names.toString();
    }
}
