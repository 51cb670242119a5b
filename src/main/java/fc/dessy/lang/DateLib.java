package fc.dessy.lang;

import java.util.Calendar;
import java.util.Date;

/**
 * Some useful static methods/constants for dealing with dates.
 */
public class DateLib
{
    private static Calendar calendar = Calendar.getInstance();
    private static long todayMillis;
    private static long yesterdayMillis;
    private static long startMillis;

    private static String today = null;
    private static String yesterday = null;
    private static String lastWeek = null;
    private static String nextWeek = null;

    /**
     * Static Constructor...!
     */
    static
    {
        long n = System.currentTimeMillis();
        calendar.setTime(new Date(n));
        // truncate the time fields:
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        todayMillis = calendar.getTime().getTime();
        startMillis = todayMillis;
        today = formatDate(3, calendar);

        yesterdayMillis = startMillis - 24 * 60 * 60 * 1000;
        calendar.setTime(new Date(yesterdayMillis));
        yesterday = formatDate(3, calendar);
        calendar.setTime(new Date(todayMillis));
    }

    /** Today as the clock reads it now. */
    public static String getToday() { return formatDate(3, Calendar.getInstance()); }

    /** Yesterday as the clock reads it now: noon today less a day, also across summer time. */
    public static String getYesterday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.setTime(new Date(cal.getTime().getTime() - 24 * 60 * 60 * 1000));
        return formatDate(3, cal);
    }

    public static String getThisWeek() { return null; }

    public static String getLastWeek() { return null; }

    public static String getNextWeek() { return null; }

    //-- Toolbox --//

    /**
     * Return the given calendar converted to date in ISO <code>short</code>
     * format (yyyy-mm-dd).
     */
    private static String formatDate(int resolution, Calendar cal)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(cal.get(Calendar.YEAR));
        buf.append('-');
        int n = cal.get(Calendar.MONTH) + 1;
        buf.append( ""+ (n < 10 ? "0" : "") + n );
        buf.append('-');
        n = cal.get(Calendar.DAY_OF_MONTH);
        buf.append( ""+ (n < 10 ? "0" : "") + n );
        return buf.toString();
    }

}
