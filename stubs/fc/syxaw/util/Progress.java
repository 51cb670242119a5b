package fc.syxaw.util;

/**
 * Stand-in for the file-synchronisation layer's progress counter: how many of the objects of
 * the running synchronisation are done.
 */
public class Progress
{
  private static int current = 0;
  private static int total = 0;

  /**
   * Starts counting a new synchronisation of <code>total</code> objects.
   */
  public static synchronized void start(int total)
  {
    Progress.current = 0;
    Progress.total = total;
  }

  /**
   * Counts <code>more</code> objects found on the way, such as the children of a folder.
   */
  public static synchronized void addTotal(int more)
  {
    total += more;
  }

  /**
   * Counts one object done.
   */
  public static synchronized void advance()
  {
    current++;
  }

  public static synchronized int getCurrent()
  {
    return current;
  }

  public static synchronized int getTotal()
  {
    return total;
  }
}
