package fc.dessy.indexing.helper;

import fc.dessy.lang.TextLib;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;

/**
 * This class parses the name of the current file (or stored object) and splits it into
 * base name and extension so that these parts can be indexed.
 */
public class FnameHelper extends BasicIndexingHelper{
  
  /**
   * The name is split on the first nextTerm after a setter; this flag stops it being split again.
   */
  private boolean parsed = false;

  private String baseName;

  private String extension;

  // prefixes supported by this helper
  private static final String[] PREFIXES = { "name:", "ext:" };

  // MIME types for which this helper should be registered
  private static final String[] MIME_TYPES = { "all" };

  /*
   * (non-Javadoc)
   * @see fc.dessy.indexing.helper.IndexingHelper#getMimeTypes()
   */
  public final String[] getMimeTypes() { return MIME_TYPES; }

  /*
   * (non-Javadoc)
   * @see fc.dessy.indexing.helper.IndexingHelper#getPrefixes()
   */
  public final String[] getPrefixes() { return PREFIXES; }

  /*
   * @see fc.dessy.indexing.helper.IndexingHelper#nextTerm(java.lang.String)
   */
  public final String nextTerm(String prefix) {
    if (state > 1) return null;
    state = 1;

    if (!parsed) {
        if (source == null) return null;

        if (source != null) {
           String name = getName();
          if (name != null) {
            int pos = -1;
            // Splits at the last dot: "archive.tar.gz" gives base name "archive.tar" and extension
            // "gz", and ".profile" gives an empty base name. A name without a dot has no
            // extension.
            if ((pos = name.lastIndexOf('.')) >= 0) {
                extension = name.substring(pos + 1);
                // Extension and base name go through toTerm with different flags.
                extension = TextLib.toTerm(extension,true,false);
                baseName = name.substring(0, pos);
            } else {
                extension = null;
                baseName = name;
            }
            baseName = TextLib.toTerm(baseName,false,false);
          }
        }
        parsed = true;
    }

    // Each part is returned once and then cleared, so a second call for the same prefix returns
    // null, which ends that prefix.
    if (prefix.equals(PREFIXES[0])) {
        String result = baseName;
        baseName = null;
        return result;
    } else if (prefix.equals(PREFIXES[1])) {
        String result = extension;
        extension = null;
        return result;
    }

    return null;
    
  }

  /**
   * "Resets" the helper.
   */
  private void reset() {
      baseName = null;
      extension = null;
      this.parsed = false;
  }

  /**
   * Sets a new underlying file system object and resets the iterator.
   * 
   * @param file the file system object to be read
   */
  public final void setSyxawFile(SyxawFile file) {
    super.setSyxawFile(file);
    reset();
  }



  /**
   * Sets a new underlying stored object and resets the iterator.
   * 
   * @param object the stored object to be read
   */
  public final void setStoredObject(StoredObject object) {
    super.setStoredObject(object);
    reset();
  }


}
