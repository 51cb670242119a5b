/*
 * Adapts a java.util.Enumeration to the Iterator interface. hasNext and next pass straight
 * through, and remove always throws UnsupportedOperationException.
 */
package fc.dessy.storage;

import fc.util.midp.ds.Iterator;

import java.util.Enumeration;

class EnumerationIterator implements Iterator
{
  private final Enumeration enumeration;

  EnumerationIterator(Enumeration enumeration)
  {
    this.enumeration = enumeration;
  }

  public final boolean hasNext()
  {
    return enumeration.hasMoreElements();
  }

  public final Object next()
  {
    return enumeration.nextElement();
  }

  public final void remove()
  {
    throw new UnsupportedOperationException();
  }
}
