/*
 * Boots a phone whose config names an index class that cannot be created, with crawling on,
 * launches the program and checks that it runs on without an index.
 */
package fc.dessy.api;

import static org.junit.Assert.*;

import fc.dessy.indexing.CrawlingThread;
import fc.dessy.indexing.IndexingThread;
import fc.syxaw.fs.Syxaw;
import fc.test.Phone;
import fc.util.dessy.Launcher;

import org.junit.Test;

/**
 * A phone whose configured index class cannot be created.
 */
public class IndexKeeperTest
{
    @Test
    public void missingIndexClassStartsNoIndexing() throws Exception
    {
        Phone phone = new Phone();
        phone.write("E:/Images/dessy/notes.txt", "x");
        phone.config("fc.dessy.index=fc.dessy.index.NoSuchIndex", "fc.dessy.indexing.crawl=true");
        phone.boot();
        new Launcher().launch();
        // Every live JVM thread is checked, and none of them may be an indexing or crawling thread
        // at this point.
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.toString(), t instanceof IndexingThread || t instanceof CrawlingThread);
        // a search reads no index and finds nothing
        DessyApi.getTimeStamp(Syxaw.getFile(DessyApi.expandPath("//any:/notes")));
        assertNull(IndexKeeper.getBloomFilter());
    }
}
