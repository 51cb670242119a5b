/*
 * Exposes a stored object's name and its text content as bytes.
 */
package fc.dessy.mds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class GoogleStoredObject implements StoredObject {
  private String name;
  private String content;
  
  public final InputStream openStream() {    
    // Each call gives a new stream, encoded with the default charset.
    return new ByteArrayInputStream(content.getBytes());
  }
  
  public final String getName() {
    return name;
  }

}
