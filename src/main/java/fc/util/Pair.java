/*
 * Holds two objects as one value, with no checks on either; toString prints them as "(first,
 * second)".
 */
package fc.util;

/**
 * Two objects held together.
 */
public class Pair
{
    /**
     * Protected, so subclasses can read or replace either element; Pair itself never changes them.
     */
    protected Object first;
    protected Object second;

    public Pair(Object first, Object second)
    {
        this.first = first;
        this.second = second;
    }

    public Object getFirst()
    {
        return first;
    }

    public Object getSecond()
    {
        return second;
    }

    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
