package fc.dessy.mds;

import static org.junit.Assert.*;

import fc.test.Phone;
import fc.util.midp.ds.ArrayList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GoogleAPI reads a web search's result page through MicroEmulator's HttpConnection, which goes
 * through the HTTP proxy this JVM is given: the stand-in, or a page this test serves itself.
 */
public class GoogleAPITest
{
    /**
     * GoogleAPI needs MicroEmulator running, so a phone is booted once for the class, with the
     * MIDlet that does nothing.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        new Phone().boot();
    }

    /** Sublist i of GoogleAPI's result, copied. */
    private static List<Object> part(ArrayList results, int i)
    {
        // Each element of the result is itself an fc.util.midp.ds.ArrayList, which has no equals
        // against java.util lists, so it is copied into an array-backed list for assertEquals.
        ArrayList l = (ArrayList) results.get(i);
        Object[] a = new Object[l.size()];
        for (int j = 0; j < a.length; j++)
            a[j] = l.get(j);
        return Arrays.asList(a);
    }

    @Test
    public void resultsOfTheStandIn() throws Exception
    {
        WebSearch.useProxy(WebSearch.start());
        // Index 0 holds the page title, 1 the URLs, 2 the titles and 3 the descriptions, in page
        // order.
        ArrayList results = GoogleAPI.search("bloom filter");
        assertEquals(Arrays.asList("bloom filter - Search"), part(results, 0));
        assertEquals(Arrays.asList("http://pages.example/bloom-filter.html", "http://pages.example/peer-to-peer.html"),
            part(results, 1));
        assertEquals(Arrays.asList("Bloom filters explained", "Peer to peer networks"), part(results, 2));
        List<Object> descriptions = part(results, 3);
        assertEquals(2, descriptions.size());
        assertTrue(descriptions.toString(), ((String) descriptions.get(0)).startsWith("A Bloom filter is a compact bit array"));
    }

    @Test
    public void keywordsWithSignsAreSentWhole() throws Exception
    {
        WebSearch.useProxy(WebSearch.start());
        ArrayList results = GoogleAPI.search("bloom +filter #peer");
        assertEquals(Arrays.asList("bloom +filter #peer - Search"), part(results, 0));
        assertEquals(Arrays.asList("http://pages.example/peer-to-peer.html"), part(results, 1));
    }

    /**
     * Tags and ampersands are dropped from titles and descriptions, an empty description reads
     * "No description", and a page that ends inside a result keeps what came before.
     */
    @Test
    public void tagsEntitiesNoDescriptionAndCutShortPage() throws Exception
    {
        // Port 0 picks a free port, and the backlog of 1 is enough because exactly one request is
        // expected.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final String[] request = new String[1];
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    request[0] = in.readLine();
                    // The headers are read and thrown away until the blank line, so the response
                    // is only written after the whole request has arrived.
                    for (String h; (h = in.readLine()) != null && h.length() > 0;)
                        ;
                    OutputStream out = s.getOutputStream();
                    // The third result stops inside its title, and the connection closes without a
                    // description.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                        + "<html><head><title>tiny - Search</title></head><body>\n"
                        + "<h3 class=\"r\"><a href=\"http://a.example/1\" class=l>The <em>Bloom</em> &amp; filter</a></h3>"
                        + "<div class=\"s\">Some <b>bold</b> text &amp; more<br></div>\n"
                        + "<h3 class=\"r\"><a href=\"http://a.example/2\">Empty</a></h3><div class=\"s\"><br></div>\n"
                        + "<h3 class=\"r\"><a href=\"http://a.example/3\">Cut sho").getBytes("UTF-8"));
                    s.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        WebSearch.useProxy(server.getLocalPort());
        ArrayList results = GoogleAPI.search("tiny page");
        // Joining before reading request[0] makes sure the server thread's write is visible. The
        // 10 s limit keeps a hung thread from stalling the test.
        t.join(10000);
        server.close();
        // Through a proxy the request line carries the absolute URL, and the space in "tiny page"
        // is sent as '+'.
        assertEquals("GET http://www.google.com/search?q=tiny+page HTTP/1.1", request[0]);
        assertEquals(Arrays.asList("tiny - Search"), part(results, 0));
        assertEquals(Arrays.asList("http://a.example/1", "http://a.example/2", "http://a.example/3"), part(results, 1));
        // "&amp;" is dropped but the spaces around it stay, which gives two spaces. The cut-off
        // third result keeps its URL above but gets no title.
        assertEquals(Arrays.asList("The Bloom  filter", "Empty"), part(results, 2));
        assertEquals(Arrays.asList("Some bold text  more", "No description"), part(results, 3));
    }
}
