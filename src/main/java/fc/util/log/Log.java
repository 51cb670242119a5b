package fc.util.log;

import fc.util.SystemProperties;
import fc.util.midp.io.File;
import fc.util.midp.io.FileOutputStream;
import fc.util.midp.io.PrintWriter;

import java.util.Date;

/**
 * Static logger. A message is written when its level reaches the threshold
 * named by the property fc.log.level (a level name such as INFO, or a
 * number; INFO when unset). Messages go to System.out and are appended to
 * the file named by fc.log.file, when that property is set and the file's
 * folder exists.
 */
public class Log
{
    public static final int TRACE = 1;
    public static final int DEBUG = 3;
    public static final int INFO = 6;
    public static final int NOTICE = 9;
    public static final int WARNING = 12;
    public static final int ERROR = 15;
    public static final int FATAL = 18;

    private static final String[] NAMES = { "TRACE", "DEBUG", "INFO", "NOTICE",
        "WARNING", "WARN", "ERROR", "FATAL" };
    private static final int[] LEVELS = { TRACE, DEBUG, INFO, NOTICE, WARNING,
        WARNING, ERROR, FATAL };

    // The threshold, parsed again whenever fc.log.level changes
    private static String levelProperty = null;
    private static int threshold = INFO;

    // The log file; fileName is the fc.log.file value it was opened for
    private static String fileName = null;
    private static PrintWriter fileWriter = null;

    // Set while a line is being written, so that logging done by the file
    // classes themselves does not write to the file again
    private static boolean writing = false;

    private Log()
    {
    }

    public static boolean isLoggable(int level)
    {
        String prop = SystemProperties.getProperty("fc.log.level");
        if (prop != levelProperty)
        {
            levelProperty = prop;
            threshold = parseLevel(prop);
        }
        return level >= threshold;
    }

    public static boolean isEnabled(int level)
    {
        return isLoggable(level);
    }

    private static int parseLevel(String name)
    {
        if (name == null)
            return INFO;
        name = name.trim();
        for (int i = 0; i < NAMES.length; ++i)
            if (NAMES[i].equalsIgnoreCase(name))
                return LEVELS[i];
        try
        {
            return Integer.parseInt(name);
        } catch (NumberFormatException e)
        {
            return INFO;
        }
    }

    private static String levelName(int level)
    {
        for (int i = LEVELS.length - 1; i >= 0; --i)
            if (level >= LEVELS[i])
                return NAMES[i];
        return NAMES[0];
    }

    public static void log(String msg)
    {
        log(msg, DEBUG, null);
    }

    public static void log(String msg, int level)
    {
        log(msg, level, null);
    }

    public static synchronized void log(String msg, int level, Throwable t)
    {
        if (!isLoggable(level))
            return;
        String line = new Date().getTime() + " " + levelName(level) + " "
                + msg + (t != null ? " (" + t + ")" : "");
        System.out.println(line);
        if (t != null)
            t.printStackTrace();
        if (writing)
            return;
        writing = true;
        try
        {
            PrintWriter w = getFileWriter();
            if (w != null)
            {
                w.println(line);
                w.flush();
            }
        } catch (Throwable err)
        {
            System.out.println("Could not write log file " + fileName + ": " + err);
            fileWriter = null;
        } finally
        {
            writing = false;
        }
    }

    /**
     * The writer of the file named by fc.log.file, opened (for appending)
     * when the property is first seen or changes; null if there is none.
     */
    private static PrintWriter getFileWriter()
    {
        String name = SystemProperties.getProperty("fc.log.file");
        if (name == null || name.equals(fileName))
            return fileWriter;
        if (fileWriter != null)
            fileWriter.close();
        fileWriter = null;
        fileName = name;
        File file = new File(name);
        File dir = file.getParentFile();
        // FileOutputStream retries until it can open, so only try where it can
        if (dir != null && dir.exists())
            fileWriter = new PrintWriter(new FileOutputStream(file, true));
        return fileWriter;
    }

    public static void trace(String msg)
    {
        log(msg, TRACE);
    }

    public static void d(String msg)
    {
        log(msg, DEBUG);
    }

    public static void debug(String msg)
    {
        log(msg, DEBUG);
    }

    public static void info(String msg)
    {
        log(msg, INFO);
    }

    public static void info(long value)
    {
        log(String.valueOf(value), INFO);
    }

    public static void print(String msg)
    {
        log(msg, INFO);
    }

    public static void notice(String msg)
    {
        log(msg, NOTICE);
    }

    public static void warning(String msg)
    {
        log(msg, WARNING);
    }

    public static void warn(String msg)
    {
        log(msg, WARNING);
    }

    public static void error(String msg)
    {
        log(msg, ERROR);
    }

    public static void error(String msg, Throwable t)
    {
        log(msg, ERROR, t);
    }

    public static void alert(String title, String msg)
    {
        log(title + " " + msg, ERROR);
    }

    public static void logException(String msg, int level, Throwable t)
    {
        log(msg, level, t);
    }

    public static void logThrowable(String msg, int level, Throwable t)
    {
        log(msg, level, t);
    }
}
