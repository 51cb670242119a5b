/*
 * Stores byte arrays by key in the MIDP record store, in one of two layouts. With a store name,
 * every value is a record in that one store. The record with the lowest ID is a header that maps
 * keys to record IDs; it is loaded into keyToId and idToKey at construction and rewritten in full
 * by each write and remove. Without a name, each key names its own record store, which holds the
 * value as its first record. Record-store failures become IOException, thrown unchecked through
 * rethrow.
 */
package fc.util.midp.io;

import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.Set;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsStorage implements Storage {
    
    private final RecordStore store;
    private final HashMap keyToId;
    private final HashMap idToKey;
    /**
     * Record ID of the header record, or -1 in the per-key layout.
     */
    private final int headerRecordId;
    
    /**
     * No single store: every call uses the per-key record-store layout.
     */
    public RmsStorage() {
        store = null;
        keyToId = null;
        idToKey = null;
        headerRecordId = -1;
    }
    
    public RmsStorage(final String storeName) {
        try {
            if (storeName != null) {
                try {
                    store = RecordStore.openRecordStore(storeName, true);
                    keyToId = new HashMap();
                    idToKey = new HashMap();
                    // get the first ID (lowest)
                    // use for loading available keyToId mapping
                    final RecordEnumeration enumer = store.enumerateRecords(null, null, false);
                    // Finds the lowest record ID by scanning every record, so the enumeration
                    // order does not matter.
                    int firstId = Integer.MAX_VALUE;
                    int current = -1;
                    while(enumer.hasNextElement()) {
                        current = enumer.nextRecordId();
                        if (current < firstId) {
                            firstId = current;
                        }
                    }
                    enumer.destroy();
                    // No records at all means a new store. The header is added first and holds
                    // only a zero entry count (4 bytes); records added later get higher IDs, so it
                    // stays the lowest.
                    if (firstId == Integer.MAX_VALUE) {
                        // first creation of store => write empty keyToId map
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        final DataOutputStream dos = new DataOutputStream(baos);
                        dos.writeInt(0);
                        final byte[] buf = baos.toByteArray();
                        headerRecordId = store.addRecord(buf, 0, buf.length);
                        dos.close();
                        baos.close();
                        return;
                    }
                    headerRecordId = firstId;
                    //else if header existing: read keyToId map from lowest Id record
                    final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(firstId)));
                    // Header layout: an int count, then for each entry a writeUTF key and an int
                    // record ID. Key "a" at ID 2 takes 2 + 1 + 4 = 7 bytes after the 4-byte count.
                    final int nrOfEntries = dis.readInt();
                    String key = null;
                    int id = -1;
                    Integer idObj = null;
                    for (int i = 0; i < nrOfEntries; i++) {
                        key = dis.readUTF();
                        id = dis.readInt();
                        idObj = new Integer(id);
                        keyToId.put(key, idObj);
                        idToKey.put(idObj, key);
                    }
                    dis.close();
                } catch (final RecordStoreException e) {
                    throw new IOException(e.toString());
                }
            }
            else {
                store = null;
                keyToId = null;
                idToKey = null;
                headerRecordId = -1;
            }
        } catch (final Throwable throwable) {
            // Lets checked exceptions, such as the IOException built from a RecordStoreException,
            // leave a constructor that declares none.
            throw rethrow(throwable);
        }
    }
    
    /**
     * Returns -1 for a key with no record, which callers use as the not-found marker; real record
     * IDs start at 1.
     */
    private int getRecordId(final String key) {
        final Integer idObj = (Integer) keyToId.get(key);
        if (idObj != null) {
            return idObj.intValue();
        }
        return -1;
    }
    
    public final byte[] read(final String key) {
        try {
            try {
                if (store != null) {
                    final int recordId = getRecordId(key);
                    if (recordId == -1) {
                        return null;
                    }
                    return store.getRecord(recordId);
                }
                else {
                    // The store is opened without create, so a missing key's store raises
                    // RecordStoreException, which is reported as IOException. The store is closed
                    // in finally even when reading fails.
                    final RecordStore newStore = RecordStore.openRecordStore(key, false);
                    final RecordEnumeration enumer = newStore.enumerateRecords(null, null, false);
                    try {
                        return enumer.nextRecord();
                    } finally {
                        enumer.destroy();
                        newStore.closeRecordStore();
                    }

                }
            }
            catch (final RecordStoreException e) {
                throw new IOException(e.toString());
            }
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    public final Set keys() {
        // Keys exist only in the single-store layout; the per-key layout keeps no list of its
        // stores.
        if (store == null) {
            throw new IllegalStateException("need  to use a single-name RmsStorage configuration for being able to list entries.");
        }
        return keyToId.keySet();
    }
    
    public final void remove(final String key) {
        try {
            try {
                if (store == null) {
                    // In the per-key layout, removing a key deletes its whole record store.
                    RecordStore.deleteRecordStore(key);
                    return;
                }
                // With an empty map there is nothing to remove, and the header already holds zero
                // entries, so it is not rewritten.
                if (keyToId == null || keyToId.isEmpty()) {
                    return;
                }
                final Integer idObj = (Integer) keyToId.remove(key);
                idToKey.remove(idObj);
                if (idObj != null) {
                    store.deleteRecord(idObj.intValue()); 
                }
                //now read modified keyToId map and write at header position
                final Iterator it = keyToId.keySet().iterator();
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(keyToId.size());
                String ke = null;
                Integer id = null;
                while(it.hasNext()) {
                    ke = (String) it.next();
                    id = (Integer) keyToId.get(ke);
                    dos.writeUTF(ke);
                    dos.writeInt(id.intValue());
                }
                final byte[] buf = baos.toByteArray();
                store.setRecord(headerRecordId, buf, 0, buf.length);
                dos.close();
                baos.close();
            } catch (final RecordStoreException e) {
                throw new IOException(e.toString());
            }
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    public final void write(byte[] data, String key) {
        try {
            try {
                if (store != null) {
                    int id = getRecordId(key);
                    // An existing key keeps its record ID and is overwritten in place; a new key
                    // gets a fresh record from addRecord.
                    if (id != -1) {
                        keyToId.remove(key);
                        idToKey.remove(new Integer(id));
                        store.setRecord(id, data, 0, data.length);
                    } else {
                        id = store.addRecord(data, 0, data.length);
                    }
                    final Integer idObj = new Integer(id);
                    keyToId.put(key, idObj);
                    idToKey.put(idObj, key);
                    // re-/write new data to header data
                    // get current contents of RecordStore header record
                    final Iterator it = keyToId.keySet().iterator();
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(keyToId.size());
                    String ke = null;
                    Integer lId = null;
                    while(it.hasNext()) {
                        ke = (String) it.next();
                        lId= (Integer) keyToId.get(ke);
                        dos.writeUTF(ke);
                        dos.writeInt(lId.intValue());
                    }
                    byte[] buf = baos.toByteArray();
                    store.setRecord(headerRecordId, buf, 0, buf.length);
                    dos.close();
                    baos.close();
                } else {
                    // Per-key layout: the store named by key is created if needed, and its first
                    // record is replaced, or a record is added when the store is empty.
                    final RecordStore newStore = RecordStore.openRecordStore(key, true);
                    int id = -1;
                    // fetch the first id
                    final RecordEnumeration enumer = newStore.enumerateRecords(null, null, false);
                    if (enumer.hasNextElement()) {
                        id = enumer.nextRecordId();
                    }
                    enumer.destroy();
                    try {
                        if (id == -1) {
                            newStore.addRecord(data, 0, data.length);
                        } else {
                            newStore.setRecord(id, data, 0, data.length);
                        }
                    } finally {
                        newStore.closeRecordStore();
                    }
                }
            }
            catch (final RecordStoreException e) {
                System.out.println("Unable to store object under name [" + key + "]" + e);
                throw new IOException(e.toString());
            }
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Throws the given throwable unchanged; the erased cast to T lets checked exceptions leave
     * methods that Storage declares without throws clauses.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
