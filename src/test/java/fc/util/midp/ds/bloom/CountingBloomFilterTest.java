/*
 * Adds 200 keys to a CountingBloomFilter and checks that each one is found and that fewer than 50
 * of 1000 other keys give false positives. Two copies, one through serialize and deserialize and
 * one through writeTo and read, must give the same answers. Deleting the first 100 keys must
 * remove nearly all of them while the other 100 stay found.
 */
package fc.util.midp.ds.bloom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class CountingBloomFilterTest
{
    private static Key key(String word)
    {
        return new Key(word.getBytes());
    }

    /** How many of words+0 .. words+(n-1) the filter answers true for. */
    private static int hits(BloomFilter filter, String words, int n)
    {
        int hits = 0;
        for (int i = 0; i < n; i++)
            if (filter.membershipTest(key(words + i)))
                hits++;
        return hits;
    }

    @Test
    public void answersForAddedKeysAcrossCopiesAndForgetsDeleted() throws Exception
    {
        CountingBloomFilter filter = new CountingBloomFilter(4096, 2, 1);
        for (int i = 0; i < 200; i++)
            filter.add(key("word" + i));
        assertEquals(200, hits(filter, "word", 200));
        // False positives are allowed, but fewer than 5 percent.
        assertTrue(hits(filter, "other", 1000) < 50);

        BloomFilter copy = CountingBloomFilter.deserialize(CountingBloomFilter.serialize(filter));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        filter.writeTo(new DataOutputStream(wire));
        // Starts empty from the no-argument constructor and takes everything from read.
        BloomFilter received = new CountingBloomFilter();
        received.read(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
        for (BloomFilter f : new BloomFilter[] { copy, received })
        {
            assertEquals(200, hits(f, "word", 200));
            // A copy must give the same number of false positives as the original, not just find
            // the added keys.
            assertEquals(hits(filter, "other", 1000), hits(f, "other", 1000));
        }

        for (int i = 0; i < 100; i++)
            filter.delete(key("word" + i));
        // A few deleted keys may still answer true when keys still present share their counters.
        assertTrue(hits(filter, "word", 100) < 10);
        // Hits over all 200 minus hits over the first 100 must be 100, so every key from word100
        // to word199 is still found.
        assertEquals(100, hits(filter, "word", 200) - hits(filter, "word", 100));
    }
}
