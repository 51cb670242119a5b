package fc.syxaw.fs;

/**
 * Stand-in for the file-synchronisation layer's run-time switches.
 */
public class Config
{
  /**
   * Whether synchronising moves the data of files; while false only folders and links are
   * brought over (the directory tree).
   */
  public static boolean SYNC_FLAG = true;
}
