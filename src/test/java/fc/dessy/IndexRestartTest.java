package fc.dessy;

import static org.junit.Assert.*;

import fc.dessy.api.DessyApi;
import fc.dessy.api.IndexKeeper;
import fc.syxaw.fs.Syxaw;
import fc.test.Phone;
import fc.util.dessy.Launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The index and the files' UIDs are kept in the record stores: a phone that is started again
 * without crawling finds what the first run indexed.
 */
public class IndexRestartTest
{
    private static String[] query()
    {
        return DessyApi.readDirNames(Syxaw.getFile(DessyApi.expandPath("//any:/summary")));
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The first run, in a JVM of its own: launches Dessy and prints the listing once indexed. */
    public static class FirstRun extends MIDlet
    {
        protected void startApp()
        {
            try
            {
                new Launcher().launch();
                for (int i = 0; i < 150 && query().length == 0; i++)
                    Thread.sleep(200);
                // the crawl ends by scheduling a flush; the process is ended only once the flush
                // has written the record stores
                ((Thread) field(IndexKeeper.class, null, "crawlingThread")).join(30000);
                Object indexing = field(IndexKeeper.class, null, "indexingThread");
                for (int i = 0; i < 150 && field(indexing.getClass(), indexing, "flushScheduled") == Boolean.TRUE; i++)
                    Thread.sleep(200);
                System.out.println("FOUND " + Arrays.toString(query()).replace('\n', '|'));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }

    @Test
    public void indexIsFoundAgainAfterRestart() throws Exception
    {
        Phone phone = new Phone();
        phone.write("E:/Images/dessy/notes.txt", "x");
        phone.write("E:/Images/dessy/summary.txt", "x");
        phone.config("fc.dessy.indexing.crawl=true");
        Process first = phone.start(FirstRun.class.getName());
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
        String found = null;
        StringBuffer all = new StringBuffer();
        for (String line; found == null && (line = out.readLine()) != null;)
        {
            all.append(line).append('\n');
            if (line.startsWith("FOUND "))
                found = line.substring(6);
        }
        first.destroy();
        first.waitFor();
        assertTrue(all.toString(), found != null && found.startsWith("[f/summary.txt|"));

        phone.config("fc.dessy.indexing.crawl=false");
        phone.boot();
        new Launcher().launch();
        assertEquals(found, Arrays.toString(query()).replace('\n', '|'));
    }
}
