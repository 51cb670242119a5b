package fc.util;

/**
 * A key-value pair that is ordered, equal and hashed by its key (the first
 * element, a Comparable such as a Long) alone, so a sorted set holds one pair
 * per key and finds it by a pair with any value.
 */
public class ComparablePair extends Pair implements Comparable
{
    public ComparablePair(Object key, Object value)
    {
        super(key, value);
    }

    public Object getKey()
    {
        return first;
    }

    public Object getValue()
    {
        return second;
    }

    public void setValue(Object value)
    {
        second = value;
    }

    public void setSecond(Object value)
    {
        second = value;
    }

    public int compareTo(Object other)
    {
        return ((Comparable) first).compareTo(((ComparablePair) other).first);
    }

    public boolean equals(Object other)
    {
        return other instanceof ComparablePair
                && first.equals(((ComparablePair) other).first);
    }

    public int hashCode()
    {
        return first.hashCode();
    }
}
