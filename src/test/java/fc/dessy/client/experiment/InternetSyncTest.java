/*
 * Runs the internet-sync experiment on a client phone, with this JVM's HTTP traffic sent through a
 * search proxy that serves stub pages, then checks the log markers, the downloaded page files and
 * the form text.
 */
package fc.dessy.client.experiment;

import static org.junit.Assert.*;

import fc.test.Phone;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

public class InternetSyncTest
{
    /**
     * With fc.dessy.experiment.remote off, each query of the config is searched on the web (the
     * stand-in, as the proxy) and its result pages are downloaded into the phone, between the two
     * markers.
     */
    @Test
    public void webQueriesOfTheConfigAreSearchedAndTheirPagesSynced() throws Exception
    {
        // Binding port 0 and then closing gives a port that was just free, for the proxy to take.
        ServerSocket free = new ServerSocket(0);
        free.close();
        final String port = "" + free.getLocalPort();
        Thread proxy = new Thread()
        {
            public void run()
            {
                try
                {
                    web.SearchProxy.main(new String[] { port, "stubs/web/pages" });
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        proxy.setDaemon(true);
        proxy.start();
        // These properties route this JVM's HTTP connections, the MIDlet's included, through the
        // proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // No history address is written; the quoted line gives the two queries, split by a
        // semicolon.
        Phone client = Experiments.client(null, "\"fc.dessy.experiment.InternetQueries=bloom filter;sourdough bread\"");
        Experiments.awaitDestroyed(client.boot(InternetVsRemoteSyncExperiment.class.getName()));
        String log = Experiments.log(client);
        assertTrue(log, log.matches("(?s).*Google sync started \\d+\n.*Internet search \"bloom filter\" \\(\\d+\\).*"
            + "Internet search \"sourdough bread\" \\(\\d+\\).*Google sync finished \\d+\n.*"));
        // Each page must arrive with the stub's text, named by its host and file name.
        for (String page : new String[] { "bloom-filter.html", "sourdough-bread.html" })
            assertEquals(Experiments.read(new File("stubs/web/pages", page)),
                Experiments.read(client.file("E:/Images/dessy/pages.example_" + page)));
        assertEquals("Query: bloom filter:\nQuery: sourdough bread:\n",
            Experiments.form().replaceAll("\\d+ Downloaded .*\n", ""));
    }
}
