package fc.util.midp.ds.bloom;

/**
 * The bytes of one element of a Bloom filter, e.g. <code>new Key(word.getBytes())</code>.
 */
public class Key {

    private final byte[] bytes;

    public Key(final byte[] bytes) {
        this.bytes = bytes;
    }

    public final byte[] getBytes() {
        return bytes;
    }
}
