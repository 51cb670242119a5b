/*
 * Key-value store of byte arrays: write, read, list keys and remove.
 */
package fc.util.midp.io;

import fc.util.midp.ds.Set;

public interface Storage {

    public void write(byte[] data, String key);
    
    public byte[] read(String key);
    
    public Set keys();
    
    public void remove(String key);
}
