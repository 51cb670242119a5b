package fc.dessy.storage;

import fc.util.midp.ds.Iterator;

import java.util.Enumeration;

class EnumerationIterator implements Iterator
{
  public final boolean hasNext()
  {
    return ((Enumeration) null).hasMoreElements();
  }

  public final Object next()
  {
    return ((Enumeration) null).nextElement();
  }

  /**
   * Removal is not supported.
   */
  public final void remove()
  {
    throw new UnsupportedOperationException();
  }
}
