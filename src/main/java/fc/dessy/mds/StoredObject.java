/*
 * A named object whose content is read through an input stream.
 */
package fc.dessy.mds;

import java.io.InputStream;

public interface StoredObject {
    InputStream openStream();
    String getName();
}
