package fc.syxaw.util;

/**
 * Stand-in for the file-synchronisation layer's string helpers.
 */
public class Util
{
  /**
   * True for null and for the empty string.
   */
  public static boolean isEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  /**
   * The same test as isEmpty, under the name some callers use.
   */
  public static boolean isNullOrEmpty(String s)
  {
    return isEmpty(s);
  }
}
