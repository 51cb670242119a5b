/*
 * A metadata source whose refresh call does no work.
 */
package fc.dessy.mds;

public class GoogleMetadataSource implements MetadataSource {
  private String name = null;
  
  public final void refresh() {
    // nothing to refresh
  }

}
