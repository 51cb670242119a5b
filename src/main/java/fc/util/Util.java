package fc.util;

/**
 * Small helpers.
 */
public class Util
{
    private Util()
    {
    }

    /**
     * @return true if the string is null or has no characters.
     */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
}
