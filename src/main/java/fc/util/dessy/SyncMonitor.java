package fc.util.dessy;

/**
 * 
 *         This interface allows classes to implement logging as supported by the
 *         NetworkMonitor and other components in Dessy. Things like errors and
 *         warnings can also be passed to those classes.
 * 
 */
public interface SyncMonitor
{
    /**
     * Logs an informational message.
     * 
     * @param message
     *            The description of the message.
     */
    public void info(String message);

    /**
     * Logs a serious warning.
     * 
     * @param message
     *            The warning from the Syncronizer or another component.
     */
    public void warn(String message);
    
    /**
     * Logs an error.
     * 
     * @param message
     *            The error message to make available to the user.
     */
    public void error(String message);

    /**
     * Logs the recorded traffic.
     * 
     * @param bytesUp
     *            The number of bytes sent.
     * @param messagesUp
     *            The number of messages sent in bytesUp bytes.
     * @param bytesDown
     *            The number of bytes received.
     * @param messagesDown
     *            The number of messages received in bytesDown bytes.
     */
    public void updateTraffic(long bytesUp, long messagesUp, long bytesDown,
            long messagesDown);
}
