package fc.util.midp.ds.hash;

/** This class provides a mechanism for calculating the hashcode of a byte[] */
public abstract class Hash {
  /**
   * The hashcode of the first length bytes of data, seeded with seed.
   */
  public abstract int hash(byte[] data, int length, int seed);
}
