package fc.dessy.storage;

import fc.syxaw.storage.hfsbase.ObjectDb;
import fc.util.Util;
import fc.util.log.Log;
import fc.util.midp.LinkedList;
import fc.util.midp.ds.Iterator;
import fc.util.midp.io.File;

public class WordDict extends ObjectDb {

  private static byte[] EMPTY_BYTES = new byte[0];
  private long nextId = 0;
  /**
   * Holds ids handed out by allocateId that have not yet been stored through put.
   */
  private LinkedList freeKeys = new LinkedList();
  
  public WordDict(final File dbFile, boolean useCache) {
    super(dbFile, useCache);
    // special key "-1" contains next free id value
    String tmp = getValue(-1L);
    if (tmp == null) {
      nextId = 0;
    } else {
      nextId = Long.parseLong(tmp);
    }
  }
  
  /**
   * Returns a new ID and remembers it as preallocated.
   */
  public final synchronized long allocateId() {
    long id = nextId;
    freeKeys.add(Long.valueOf(id));
    nextId++;
    // Saved on every allocation so an id is never issued twice after a restart.
    saveNextId();
    return id;
  }
  
  private synchronized void saveNextId() {
    super.put("-1", nextId + "");
  }
  
  public final synchronized void removeKey(long key) {
    super.remove(key + "");
  }  
  
  /**
   * This method stores the given value under the given key. Key -1
   * stores the value under a newly allocated id.
   */
  public final synchronized long put(long word, String string) {
    if (Util.isEmpty(string)) {
      // avoid storing empty values
      Log.log("Trying to save an empty String into wordDict: \"" +
          word + "\" -> \"" + string + "\"", Log.WARNING, 
          new Exception("Trying to save an empty String into " +
              "wordDict: \"" + word + "\" -> \"" + string + "\""));
      return -1;
    }
    // if we got a word for key -1, take the next id
    if (word == -1) {
      long id = nextId;
      nextId++;
      saveNextId();
      super.put(id + "", string);
      return id;
    } else {
      // remove from preallocated keys
      if (freeKeys.contains(Long.valueOf(word))) {
        freeKeys.remove(Long.valueOf(word));
        Log.log("Preallocated key " + word + " released", Log.INFO);
      }
    }
    super.put(word + "", string);
    return word;
  }
  
  public final synchronized String getValue (long key) {
    return (String)super.get(key + "");
  }
  
  public final Iterator iterator() {
    return super.iterator();  
  }
  
  /**
   * Stores strings as their bytes.
   */
  protected final byte[] toBytes(Object value) {
    // This is an identity comparison, so only the literal "" takes this branch. Other empty
    // strings reach the log below and still return an empty array.
    if (value == "") {
      // the empty string is stored as an empty array
    	return EMPTY_BYTES;
    }
    byte[] tmp = null;
    if (value != null)
      tmp = ((String)value).getBytes();
    if (tmp == null || tmp.length == 0)
      Log.log("Empty strings/null unsupported", 
      		Log.FATAL);
    return tmp;
  }
  
  protected final Object fromBytes(byte[] bytes) {
    if (bytes == null) 
      return null;
    if (bytes.length == 0)
    	return "";
    return new String(bytes);
  }
  
  /**
   * Only nextId is written here.
   */
  public final synchronized void flush() {
    saveNextId();
  }
}
