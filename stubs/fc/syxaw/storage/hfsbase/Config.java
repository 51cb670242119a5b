package fc.syxaw.storage.hfsbase;

/**
 * Stand-in for the file-synchronisation layer's storage settings.
 */
public class Config
{
  /**
   * Files whose names start with this are the storage's own and are not listed.
   */
  public static final String HIDDEN_PREFIX = ".syxaw";
}
