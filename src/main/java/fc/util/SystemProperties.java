package fc.util;

import java.util.Hashtable;

/**
 * A table of string properties in front of System.getProperty: a key set
 * here hides the system property of the same name. The Launcher fills it
 * from the config file.
 */
public class SystemProperties
{
    private static final Hashtable properties = new Hashtable();

    private SystemProperties()
    {
    }

    public static String getProperty(String key)
    {
        String value = (String) properties.get(key);
        return value != null ? value : System.getProperty(key);
    }

    public static String get(String key)
    {
        return getProperty(key);
    }

    public static void setProperty(String key, String value)
    {
        properties.put(key, value);
    }

    public static void set(String key, String value)
    {
        setProperty(key, value);
    }

    /**
     * @return the property as a boolean ("true", any case), or defaultValue
     *         read the same way when the property is unset.
     */
    public static boolean getBoolean(String key, String defaultValue)
    {
        String value = getProperty(key);
        if (value == null)
            value = defaultValue;
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    /**
     * @return the property as an int, or defaultValue when it is unset or
     *         not a number.
     */
    public static int getInt(String key, int defaultValue)
    {
        String value = getProperty(key);
        if (value == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
