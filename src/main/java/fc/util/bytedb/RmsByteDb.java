package fc.util.bytedb;

import fc.util.log.Log;
import fc.util.midp.ds.Iterator;
import fc.util.midp.io.File;
import fc.util.midp.io.RmsStorage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A ByteDb in the phone's record store: each store name is one RecordStore
 * (through RmsStorage). RmsStorage keeps the store's key table in memory
 * and writes it whole, so every RmsByteDb of one name shares one RmsStorage;
 * with two, each would overwrite the keys the other added.
 */
public class RmsByteDb implements ByteDb
{
    // Store name to its RmsStorage
    private static final Hashtable storages = new Hashtable();

    private final RmsStorage storage;

    /**
     * Only for creating the class reflectively; use open or getInstance to get
     * a store.
     */
    public RmsByteDb()
    {
        storage = null;
    }

    /**
     * Opens (or creates) the record store with the given name.
     * 
     * @throws IOException
     *             if the record store cannot be opened.
     */
    public RmsByteDb(String name) throws IOException
    {
        synchronized (storages)
        {
            RmsStorage s = (RmsStorage) storages.get(name);
            if (s == null)
            {
                try
                {
                    s = new RmsStorage(name);
                } catch (RuntimeException e)
                {
                    throw e;
                } catch (Exception e)
                {
                    // RmsStorage passes the IOException on undeclared
                    throw new IOException("Cannot open record store " + name
                            + ": " + e);
                }
                storages.put(name, s);
            }
            storage = s;
        }
    }

    /**
     * Opens the record store named after the file's name. The record store
     * keeps no cache, so cached changes nothing.
     * 
     * @return the store, or null if it cannot be opened.
     */
    public ByteDb open(File file, boolean cached)
    {
        try
        {
            return new RmsByteDb(file.getName());
        } catch (IOException e)
        {
            Log.error("Could not open record store for " + file, e);
            return null;
        }
    }

    public ByteDb getInstance(File file, boolean cached)
    {
        return open(file, cached);
    }

    public byte[] get(byte[] key)
    {
        return get(new String(key));
    }

    public byte[] get(String key)
    {
        synchronized (storage)
        {
            return storage.read(key);
        }
    }

    public byte[] lookup(String key)
    {
        return get(key);
    }

    public void put(byte[] key, byte[] value)
    {
        put(new String(key), value);
    }

    public void put(String key, byte[] value)
    {
        synchronized (storage)
        {
            storage.write(value, key);
        }
    }

    public void update(String key, byte[] value)
    {
        put(key, value);
    }

    public void delete(byte[] key)
    {
        synchronized (storage)
        {
            storage.remove(new String(key));
        }
    }

    public Enumeration keys()
    {
        Vector keys = new Vector();
        synchronized (storage)
        {
            for (Iterator it = storage.keys().iterator(); it.hasNext();)
                keys.addElement(((String) it.next()).getBytes());
        }
        return keys.elements();
    }
}
