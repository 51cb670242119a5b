package fc.util.bytedb;

import fc.util.midp.io.File;

import java.util.Enumeration;

/**
 * A persistent store of byte values under byte keys. A String key k is the
 * same entry as the byte key k.getBytes(). Implementations have a public
 * no-argument constructor, so the class can be named in the configuration
 * and created reflectively; that instance then opens the store for a file.
 */
public interface ByteDb
{
    /** Opens the store kept for the given file. */
    public ByteDb open(File file, boolean cached);

    /** The same as open. */
    public ByteDb getInstance(File file, boolean cached);

    /** @return the value, or null if the key has none. */
    public byte[] get(byte[] key);

    public byte[] get(String key);

    /** The same as get(String). */
    public byte[] lookup(String key);

    /** Stores the value, replacing any earlier one. */
    public void put(byte[] key, byte[] value);

    public void put(String key, byte[] value);

    /** The same as put(String, byte[]). */
    public void update(String key, byte[] value);

    public void delete(byte[] key);

    /** @return an Enumeration of the keys, each a byte[]. */
    public Enumeration keys();
}
