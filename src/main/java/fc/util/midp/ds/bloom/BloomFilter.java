package fc.util.midp.ds.bloom;

import fc.util.midp.ds.hash.Hash;
import fc.util.midp.ds.hash.MurmurHash;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Bloom filter: answers whether a key may have been added (never "no" for an added key, now and
 * then "yes" for another). Each key sets nbHash of vectorSize positions, found by MurmurHash.
 */
public abstract class BloomFilter {

    /**
     * Number of positions in the vector.
     */
    protected int vectorSize;

    /**
     * Number of positions each key takes.
     */
    protected int nbHash;

    /**
     * The hash function's number (1, MurmurHash, is the only one here); kept with the filter.
     */
    protected int hashType;

    private final Hash hash = MurmurHash.getInstance();

    protected BloomFilter(final int vectorSize, final int nbHash, final int hashType) {
        this.vectorSize = vectorSize;
        this.nbHash = nbHash;
        this.hashType = hashType;
    }

    /**
     * The nbHash positions of the key: each hash is seeded with the one before.
     */
    protected final int[] positions(final Key key) {
        final byte[] b = key.getBytes();
        final int[] result = new int[nbHash];
        int seed = -1;
        for (int i = 0; i < nbHash; i++) {
            seed = hash.hash(b, b.length, seed);
            result[i] = (seed & 0x7FFFFFFF) % vectorSize;
        }
        return result;
    }

    public abstract void add(Key key);

    /**
     * True if the key may have been added; false if it surely was not.
     */
    public abstract boolean membershipTest(Key key);

    /**
     * Same as {@link #membershipTest(Key)}.
     */
    public final boolean contains(final Key key) {
        return membershipTest(key);
    }

    /**
     * Writes the filter so that {@link #read(DataInputStream)} restores it.
     */
    public abstract void writeTo(DataOutputStream out) throws IOException;

    /**
     * Replaces this filter's state with one written by {@link #writeTo(DataOutputStream)}.
     */
    public abstract void read(DataInputStream in) throws IOException;
}
