package fc.util;

import fc.util.midp.LinkedList;

import java.util.Vector;

/**
 * String splitting and character classes.
 */
public class StringUtil
{
    private StringUtil()
    {
    }

    public static boolean isWhitespace(char c)
    {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    public static boolean isAlphanumeric(char c)
    {
        return Character.isLetterOrDigit(c);
    }

    /** A character that belongs to a word: a letter or a digit. */
    public static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c);
    }

    /**
     * A character that may join the parts of a word but is not one itself,
     * such as '-', '.' or '@': anything printable that is neither a word
     * character nor whitespace.
     */
    public static boolean isSeparator(char c)
    {
        return c >= ' ' && !isWordChar(c) && !isWhitespace(c);
    }

    /**
     * Splits at every separator; empty pieces are kept.
     */
    public static String[] split(String s, char separator)
    {
        return split(s, false, new char[] { separator });
    }

    /**
     * Splits at every character of separators. An empty string has no
     * pieces.
     * 
     * @return the pieces, without the empty ones if skipEmpty is set; null
     *         for a null string.
     */
    public static String[] split(String s, boolean skipEmpty, char[] separators)
    {
        if (s == null)
            return null;
        if (s.length() == 0)
            return new String[0];
        Vector pieces = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); ++i)
        {
            if (i == s.length() || contains(separators, s.charAt(i)))
            {
                if (!skipEmpty || i > start)
                    pieces.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Splits text into words: at whitespace and at control characters that
     * are not in allowedControlChars (those stay inside the words).
     * 
     * @return the words, without empty ones if skipEmpty is set; null for a
     *         null string.
     */
    public static LinkedList tokenize(String s, boolean skipEmpty,
            char[] allowedControlChars)
    {
        if (s == null)
            return null;
        LinkedList words = new LinkedList();
        int start = 0;
        for (int i = 0; i <= s.length(); ++i)
        {
            if (i == s.length() || isWordBreak(s.charAt(i), allowedControlChars))
            {
                if (!skipEmpty || i > start)
                    words.add(s.substring(start, i));
                start = i + 1;
            }
        }
        return words;
    }

    /**
     * The words of tokenize, as an array.
     */
    public static String[] splitWords(String s, boolean skipEmpty,
            char[] allowedControlChars)
    {
        LinkedList words = tokenize(s, skipEmpty, allowedControlChars);
        if (words == null)
            return null;
        String[] result = new String[words.size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = (String) words.get(i);
        return result;
    }

    /**
     * The bytes as hexadecimal pairs separated by spaces, for logging.
     */
    public static String bytesToString(byte[] bytes)
    {
        if (bytes == null)
            return "null";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i)
        {
            if (i > 0)
                buf.append(' ');
            buf.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            buf.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return buf.toString();
    }

    private static boolean isWordBreak(char c, char[] allowedControlChars)
    {
        return isWhitespace(c) || (c < ' ' && !contains(allowedControlChars, c));
    }

    private static boolean contains(char[] chars, char c)
    {
        if (chars == null)
            return false;
        for (int i = 0; i < chars.length; ++i)
            if (chars[i] == c)
                return true;
        return false;
    }
}
