package fc.dessy.client;

import static org.junit.Assert.*;

import fc.dessy.mds.WebSearch;
import fc.test.Phone;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * GoogleProxyMidlet driven through its own commands, with the web search stand-in as the HTTP
 * proxy of this JVM.
 */
public class GoogleProxyMidletTest
{
    private static GoogleProxyMidlet midlet;
    private static Form form;
    private static int standIn;

    /** URLs the MIDlet asked the device to open (MicroEmulator reports platformRequest). */
    private static final BlockingQueue<String> opened = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void boot() throws Exception
    {
        standIn = WebSearch.start();
        midlet = (GoogleProxyMidlet) new Phone().boot(GoogleProxyMidlet.class.getName());
        form = (Form) field("form");
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable t)
            {
                if (text.startsWith("MIDlet requests that the device handle the following URL: "))
                    opened.add(text.substring(text.indexOf(": ") + 2));
            }
        });
    }

    private static Object field(String name) throws Exception
    {
        Field f = GoogleProxyMidlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    /** Types the query and chooses Search. */
    private static void search(String query) throws Exception
    {
        ((TextField) field("searchField")).setString(query);
        midlet.commandAction((Command) field("searchCommand"), form);
    }

    /** Waits (at most 10 s) for the results of a search started after group was shown. */
    private static List<Item> results(Object group) throws Exception
    {
        for (int i = 0; i < 100 && (field("resultGroup") == group || form.get(form.size() - 1) != field("resultGroup")); i++)
            Thread.sleep(100);
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < form.size(); i++)
            items.add(form.get(i));
        assertTrue(items.toString(), field("resultGroup") != group && items.get(items.size() - 1) == field("resultGroup"));
        return items;
    }

    private static List<String> titles(ChoiceGroup group)
    {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < group.size(); i++)
            titles.add(group.getString(i));
        return titles;
    }

    /**
     * The query goes to the stand-in through a relay that holds it until the wait message is
     * seen; the page title and the result titles are shown, and Go opens the chosen result.
     */
    @Test
    public void searchShowsResultsAndGoOpensTheChosenOne() throws Exception
    {
        ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        WebSearch.useProxy(relay.getLocalPort());
        relay.setSoTimeout(10000);
        Object before = field("resultGroup");
        search("bloom filter");
        Socket phone = relay.accept();
        relay.close();
        assertEquals("Please wait...\n", ((StringItem) form.get(1)).getText());
        final Socket web = new Socket("127.0.0.1", standIn);
        pipe(phone.getInputStream(), web.getOutputStream());
        pipe(web.getInputStream(), phone.getOutputStream());

        List<Item> items = results(before);
        assertEquals(4, items.size());
        assertSame(field("searchField"), items.get(1));
        assertEquals("bloom filter - Search", ((StringItem) items.get(2)).getText());
        ChoiceGroup group = (ChoiceGroup) items.get(3);
        assertEquals("[Bloom filters explained, Peer to peer networks]", titles(group).toString());

        group.setSelectedIndex(1, true);
        midlet.commandAction((Command) field("goCommand"), form);
        assertEquals("http://pages.example/peer-to-peer.html", opened.poll(10, TimeUnit.SECONDS));
    }

    /** Copies in to out on a thread of its own, closing out at the end of in. */
    private static void pipe(final InputStream in, final OutputStream out)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    for (int b; (b = in.read()) != -1;)
                        out.write(b);
                    out.close();
                } catch (Exception e)
                {
                    // the other side closed
                }
            }
        }.start();
    }

    @Test
    public void queryMatchingNothingGivesAnEmptyGroup() throws Exception
    {
        WebSearch.useProxy(standIn);
        Object before = field("resultGroup");
        search("sourdough bloom");
        List<Item> items = results(before);
        assertEquals("sourdough bloom - Search", ((StringItem) items.get(2)).getText());
        assertEquals(0, ((ChoiceGroup) items.get(3)).size());
    }

    /** With the stand-in down the search gives no page title and an empty group. */
    @Test
    public void standInDownGivesAnEmptyGroup() throws Exception
    {
        WebSearch.useProxy(WebSearch.freePort());
        Object before = field("resultGroup");
        search("bloom filter");
        List<Item> items = results(before);
        assertEquals(3, items.size());
        assertEquals(0, ((ChoiceGroup) items.get(2)).size());
    }
}
