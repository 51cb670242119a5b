package fc.util;

import java.util.Vector;

/**
 * A last-in first-out stack.
 */
public class Stack
{
    private final Vector items = new Vector();

    public void push(Object item)
    {
        items.addElement(item);
    }

    /**
     * @return the item pushed last, which is removed.
     * @throws java.util.EmptyStackException if the stack is empty.
     */
    public Object pop()
    {
        if (items.isEmpty())
            throw new java.util.EmptyStackException();
        Object item = items.lastElement();
        items.removeElementAt(items.size() - 1);
        return item;
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    public int size()
    {
        return items.size();
    }
}
