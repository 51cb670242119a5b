package fc.syxaw.api;

/**
 * Stand-in for the file-synchronisation layer's error of a synchronisation that could not be
 * carried out (for instance, the linked object is gone from the other phone).
 */
public class SynchronizationException extends Exception
{
  public SynchronizationException(String message)
  {
    super(message);
  }
}
