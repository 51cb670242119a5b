package fc.dessy.mds;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The web search stand-in (stubs/web) for tests: web.SearchProxy started in this JVM on a free
 * port, and this JVM's HTTP connections pointed at a proxy port.
 */
public final class WebSearch
{
    private static int port = -1;

    /** Starts the stand-in once, with the pages of stubs/web/pages, and returns its port. */
    public static synchronized int start() throws Exception
    {
        if (port == -1)
        {
            final int p = freePort();
            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        web.SearchProxy.main(new String[] { "" + p, "stubs/web/pages" });
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 100 && port == -1; i++)
                try
                {
                    new Socket("127.0.0.1", p).close();
                    port = p;
                } catch (IOException e)
                {
                    Thread.sleep(50);
                }
        }
        return port;
    }

    /** Sends this JVM's http:// connections through the proxy on port (read at each connection). */
    public static void useProxy(int proxyPort)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxyPort);
    }

    /** A port nothing listens on. */
    public static int freePort() throws IOException
    {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }
}
