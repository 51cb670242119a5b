package fc.dessy.storage;

import fc.util.ComparablePair;
import fc.util.dessy.VarLongUtil;
import fc.util.midp.ds.Collection;
import fc.util.midp.ds.Comparator;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.SortedSet;
import fc.util.midp.ds.TreeSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Sorted set of (id, count) pairs. It also maintains the total count for
 * all elements, to facilitate computation of normalization etc.
 */
public class WordCountSet implements SortedSet {

  /**
   * When true, addPair, remove, removeAll and retainAll leave total unchanged, and addAll hands
   * pairs straight to the backing set without merging counts.
   */
  private boolean unweighted = false;
	private SortedSet items;
	/**
	 * total sum of all frequencies
	 */
	private long total;
	
	/**
	 * Equal only when size, unweighted flag, total and every pair in iteration order all match.
	 * Sizes are checked first, so both iterators run out together.
	 */
	public boolean equals(final Object obj) {
    if (obj == null || !(obj instanceof WordCountSet)) return false;
    WordCountSet compWordCoundSet = ((WordCountSet)obj);
    // check sizes etc (total)
    if (compWordCoundSet.size() != size()) return false;
    if (compWordCoundSet.unweighted != unweighted) return false;
    if (compWordCoundSet.total != total) return false;
    // check each ComparablePair
    Iterator iter = iterator();
    Iterator iter2 = compWordCoundSet.iterator();
    while (iter.hasNext() && iter2.hasNext()) {
      ComparablePair pair1 = (ComparablePair) iter.next();
      ComparablePair pair2 = (ComparablePair) iter2.next();
      if (!pair1.equals(pair2)) return false;
    }
    return true;
	}
  
	public WordCountSet() {
		this(false);
	}
	public WordCountSet(final boolean unweighted) {
	  this(unweighted, null);
	}  
  public WordCountSet(final Comparator comparator) {
    this(false, comparator);
  }  
  
  private WordCountSet(final boolean unweighted, final Comparator comparator) {
    this.unweighted = unweighted;
    this.items = new TreeSet(comparator);
    this.total = 0;
  }  

  public final void setUnweighted(final boolean unw) {
    this.unweighted = unw;
  }
  
  public final ComparablePair first() {
    return (ComparablePair) items.firstElement();
  }
  
  public final SortedSet subSetOf(ComparablePair toElement) {
    return items.subSet(toElement);
  }
  
	public final SortedSet subSetForId(long id) {
	  // Builds a pair for this id with count 1 to look it up.
	  return subSetOf(new ComparablePair(Long.valueOf(id), Integer.valueOf(1)));
	}
	
	public final boolean addId (long id) {
	  return addPair(new ComparablePair(Long.valueOf(id), Integer.valueOf(1)));
	}

	public final boolean hasId (long id) {
	  return contains(new ComparablePair(Long.valueOf(id), Integer.valueOf(1)));
	}	
	
	/**
	 * Takes new ComparablePair (key, value). If the key already exists in
	 * items, the value is added to the stored value; otherwise the pair is
	 * added. The total is updated unless the set is unweighted.
	 * 
	 * Returns true if the item already existed, else the result of adding it.
	 */
	public final boolean addPair(ComparablePair elem) {
	  // For an existing key, the first element of subSetOf(elem) is taken as the stored pair. Its
	  // count is raised in place, so the element is neither removed nor re-added.
	  if (contains(elem)) {
	    SortedSet tmpset = subSetOf(elem);
	    Iterator tmpIter = tmpset.iterator();
	    ComparablePair tmpPair = (ComparablePair)tmpIter.next();
	    if (tmpPair != null) {
	      // Total grows by the added count only. Example: stored 3 plus incoming 2 gives a stored
	      // 5 and total + 2.
	      if (!unweighted)
	        this.total += ((Integer)elem.getValue()).intValue();
	      tmpPair.setValue(Integer.valueOf((((Integer)tmpPair.getValue()).intValue() + 
	          ((Integer)elem.getValue()).intValue()))
            ); 
	    }
		  return true;
		} else {
		
	    if (!unweighted)
	      this.total += ((Integer)elem.getValue()).intValue();
	    return items.add(elem);
		}
	}
	
	/**
	 * Adds elements from a provided collection while taking into
	 * account element count.
	 * @param pairs	Pairs to add, id=>count
	 */
	public final boolean addAll(Collection pairs) {
	  // Weighted sets add each pair through addPair so repeated ids merge and total grows; this
	  // branch always returns true.
	  if (!unweighted) {
	    Iterator iter = pairs.iterator();
	    while (iter.hasNext()) {
	      this.addPair((ComparablePair)iter.next());
	    }
	    return true;
	  }
	  return items.addAll(pairs);
	}
	public final void clear() {
		items.clear();
		total = 0;
	}

	public final boolean contains(Object o) {
		return items.contains(o);
	}
	public final boolean isEmpty() {
		return items.isEmpty();
	}
	public final Iterator iterator() {
		return items.iterator();
	}

  public final Comparator comparator() {
    return items.comparator();
  }
  
	/**
	 * Removes the pair, substracting the total.
	 */
	public final boolean remove(Object key) {
	  // Total drops by the count carried in the argument, not by the stored count. A key that is
	  // not a ComparablePair leaves total unchanged.
	  if (!unweighted) {
	    if (key instanceof ComparablePair) {
	      ComparablePair pair = (ComparablePair) key;
	      this.total -= ((Integer)pair.getValue()).intValue();
	    }
	  }
		return items.remove(key);
	}
	
	public final boolean removeAll(Collection elem) {
	  if (!unweighted) {
  	  Iterator i = elem.iterator();
  	  while (i.hasNext()) {
  	    Object tmp = i.next();
        if (tmp instanceof ComparablePair) {
          ComparablePair pair = (ComparablePair) tmp;
          this.total -= ((Integer)pair.getValue()).intValue();
        }
  	  }
	  }
	  return items.removeAll(elem);
	}
	
	/**
	 * This is somewhat different from previous methods, since it does not
	 * add to existing total, but initializes it to given total.
	 */
	public final boolean retainAll(Collection elem) {
	  // Total is rebuilt from the counts in the argument, not from the pairs actually kept.
	  if (!unweighted) {
  	  this.total = 0;
  	  Iterator i = elem.iterator();
  	  while (i.hasNext()) {
  	    Object tmp = i.next();
        if (tmp instanceof ComparablePair) {
          ComparablePair pair = (ComparablePair) tmp;
          this.total += ((Integer)pair.getValue()).intValue();
        }
  	  }
	  }
	  return items.retainAll(elem);
  }	
	public final int size() {
		return items.size();
	}
	public final Object[] toArray() {
		return items.toArray();
	}
	public final Object[] toArrayInto(Object[] elem) {
		return items.toArrayInto(elem);
	}
  public final boolean add(Object elem) {
    return addPair((ComparablePair)elem);
  }
  
	/**
	 * Write out set into array while using delta encoding and varint encoding.
	 */
	static public byte[] serialize(WordCountSet set) {
	  ByteArrayOutputStream os = new ByteArrayOutputStream();
	  // Layout: one flag byte, a varlong total, then for each pair a varint id delta followed by a
	  // varint count.
	  os.write(set.unweighted ? (byte)1 : (byte)0);
	  try {
	    os.write(VarLongUtil.encode(set.total));
	  } catch (IOException ex) {ex.printStackTrace();}
	  
	  Iterator iter = set.iterator();
	  // simplest would be Delta-encoding, first item is held absolutely,
	  // other deltas stored relatively to the last one.
	  long lastId = 0;
	  long currentId;
	  long deltaId;
	  while (iter.hasNext()) {
	    ComparablePair elem = (ComparablePair)iter.next();
	    currentId = ((Long)elem.getKey()).longValue();
	    deltaId = currentId - lastId;
	    lastId += deltaId;
	    
	    // varint compress
	    while ((deltaId & ~0x7FL) != 0) {
	      os.write((byte) ((deltaId & 0x7F) | 0x80));
	      deltaId >>>= 7;
	    }
	    os.write((byte) (deltaId & 0x7FL));
	    
	    // A count of 1 is written as the single byte 0, which deserialize reads back as 1.
	    long count = ((Integer)elem.getValue()).intValue();
	    // varint compress
	    if (count == 1)
	      // fast hack for common case
	      os.write(0);
	    else {
  	    while ((count & ~0x7FL) != 0) {
  	      os.write((byte) ((count & 0x7F) | 0x80));
  	      count >>>= 7;
  	    }
  	    os.write((byte) (count & 0x7FL));
	    }
	  }
	  
	  return os.toByteArray();
	  
	}
	
	/**
	 * Reads a set written by serialize().
	 */
	static public WordCountSet deserialize(byte[] tmpArray) {
	  // Null input gives null, not an empty set.
	  if (tmpArray == null) return null;
	  WordCountSet set = new WordCountSet();
	  ByteArrayInputStream is = new ByteArrayInputStream(tmpArray);
	  
	  // read() returns 0..255, so the set is unweighted only when the first byte is exactly 1.
	  set.unweighted = (is.read() == (byte)1) ? true : false;
	  long total;
	  total = VarLongUtil.decode(is);
	  long id;
    long tmpId = 0;
    int tmp;
    while ((tmp = is.read()) != -1) {
      long deltaId = (tmp < 0 ? tmp&0xFF : tmp) & 0x7FL;
      // Continuation bytes add further 7-bit groups above the bits already read.
      for (int shift = 7; (tmp & 0x80) != 0; shift += 7) {
        tmp = is.read();
        deltaId |= ((tmp < 0 ? tmp&0xFF : tmp) & 0x7FL) << shift;
      }
      // Ids are rebuilt as a running sum of the deltas.
      id = tmpId + deltaId;
      tmpId += deltaId;
      
      // read count
      long count;
      // A zero count byte stands for count 1.
      if ((tmp = is.read()) == 0) {
        // fast hack for common case: instead of storing 1-byte varint,
        // let's store 0 and not 1.
        count = 1;
      } else {
        count = (tmp < 0 ? tmp&0xFF : tmp) & 0x7FL;
        for (int shift = 7; (tmp & 0x80) != 0; shift += 7) {
          tmp = is.read();
          count |= ((tmp < 0 ? tmp&0xFF : tmp) & 0x7FL) << shift;
        }
      }
      
      set.addPair(new ComparablePair(Long.valueOf(id), Integer.valueOf((int)count)));
    }
	  // addPair has already added each count to total, so the stored total is assigned last to
	  // replace that sum.
	  set.total = total;
	  
	  return set;
	}
  public final void setTotal(long total) {
    this.total = total;
  }
  public final long getTotal() {
    return total;
  }
  
  public String toString() {
    return "WCS: count=" + total + ", set=" + items.toString();
  }
  
  public final SortedSet subSet(final Object toElement) {
    return subSetOf((ComparablePair)toElement);
  }

  public final Object firstElement() {
    return first();
  }  
}
