package fc.util.dessy;

import fc.util.midp.ds.ArrayList;

/**
 * 
 *         The NetworkMonitor keeps statistics about the traffic generated
 *         and reports them to the registered monitors.
 * 
 */
public class NetworkMonitor
{
    // These counters monitor the number of bytes and messages
    // sent (up) and received (down).
    private static long bytesUp = 0;
    private static long messagesUp = 0;
    private static long bytesDown = 0;
    private static long messagesDown = 0;

    // Monitors can be added and they will be notified about the traffic
    private static ArrayList monitors = new ArrayList();
    
    // try to inform the monitors once a second for now
    private static long reportIntervalMillis = 1000;
    
    // used to keep track of the time the monitors were last informed.
    // The totals are only reported when new traffic is recorded.
    private static long lastReportTime = 0;

    /**
     * Put a callback into the list. The callback will be notified every now
     * and then when traffic is recorded.
     * 
     * @param monitor
     *            The monitor that shall be notified about network traffic
     *            recorded by this monitor.
     */
    public static synchronized void addMonitor(SyncMonitor monitor)
    {
        // Do not add monitors that are already in the list.
        if (monitors.contains(monitor))
            return;
        monitors.add(monitor);
    }

    /**
     * Call this to record traffic.
     * 
     * @param up
     *            If true then the given amount of data was sent, otherwise it
     *            was received.
     * @param bytes
     *            The number of bytes sent or received.
     * @param messages
     *            The number of messages merged in the given number of bytes.
     */
    public static synchronized void recordTraffic(boolean up, long bytes, long messages)
    {
        if (up)
        {
            bytesUp += bytes;
            messagesUp += messages;
        } else
        {
            bytesDown += bytes;
            messagesDown += messages;
        }
        // Inform the monitors about the traffic totals
        if (System.currentTimeMillis() > lastReportTime + reportIntervalMillis)
        {
            if (monitors.size() == 0)
                return;
            for (int i = 0; i < monitors.size(); ++i)
                ((SyncMonitor) monitors.get(i)).updateTraffic(bytesUp,
                        messagesUp, bytesDown, messagesDown);
            lastReportTime = System.currentTimeMillis();
        }
    }
    
    /**
     * @return The traffic totals as a long array.
     */
    public static synchronized long[] getTrafficTotals()
    {
            long[] retval = new long[4];
            retval[0] = bytesUp;
            retval[1] = messagesUp;
            retval[2] = bytesDown;
            retval[3] = messagesDown;
            return retval;
    }


}
