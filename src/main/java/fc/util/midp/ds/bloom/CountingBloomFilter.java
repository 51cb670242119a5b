package fc.util.midp.ds.bloom;

import fc.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Bloom filter that counts, at each position, the keys that set it, so keys can be deleted again.
 * A count is one unsigned byte; a count that reaches 255 stays there, as its true value is lost.
 */
public class CountingBloomFilter extends BloomFilter {

    private static final int MAX_COUNT = 0xFF;

    private byte[] counts;

    /**
     * A filter of 32768 positions, 2 hashes a key, MurmurHash.
     */
    public CountingBloomFilter() {
        this(32768, 2, 1);
    }

    public CountingBloomFilter(final int vectorSize, final int nbHash, final int hashType) {
        super(vectorSize, nbHash, hashType);
        this.counts = new byte[vectorSize];
    }

    public void add(final Key key) {
        final int[] pos = positions(key);
        for (int i = 0; i < pos.length; i++) {
            final int c = counts[pos[i]] & 0xFF;
            if (c < MAX_COUNT) {
                counts[pos[i]] = (byte) (c + 1);
            }
        }
    }

    /**
     * Takes back one add of the key. A key that was not added is left alone.
     */
    public void delete(final Key key) {
        if (!membershipTest(key)) {
            return;
        }
        final int[] pos = positions(key);
        for (int i = 0; i < pos.length; i++) {
            final int c = counts[pos[i]] & 0xFF;
            if (c < MAX_COUNT) {
                counts[pos[i]] = (byte) (c - 1);
            }
        }
    }

    public boolean membershipTest(final Key key) {
        final int[] pos = positions(key);
        for (int i = 0; i < pos.length; i++) {
            if (counts[pos[i]] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Layout: vectorSize, nbHash and hashType as ints, then one count byte a position.
     */
    public void writeTo(final DataOutputStream out) throws IOException {
        out.writeInt(vectorSize);
        out.writeInt(nbHash);
        out.writeInt(hashType);
        out.write(counts);
    }

    public void read(final DataInputStream in) throws IOException {
        final int size = in.readInt();
        final int hashes = in.readInt();
        final int type = in.readInt();
        final byte[] c = new byte[size];
        in.readFully(c);
        vectorSize = size;
        nbHash = hashes;
        hashType = type;
        counts = c;
    }

    /**
     * The filter as bytes (the layout of writeTo).
     */
    public static byte[] serialize(final CountingBloomFilter filter) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            filter.writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            Log.log("Could not serialize Bloom filter: " + e, Log.ERROR);
        }
        return bytes.toByteArray();
    }

    /**
     * A filter from bytes written by serialize; null if they cannot be read.
     */
    public static CountingBloomFilter deserialize(final byte[] data) {
        final CountingBloomFilter filter = new CountingBloomFilter(0, 0, 0);
        try {
            filter.read(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            Log.log("Could not deserialize Bloom filter: " + e, Log.ERROR);
            return null;
        }
        return filter;
    }
}
