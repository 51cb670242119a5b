package fc.util.midp.ds.hash;

/** This class provides a mechanism for calculating the hashcode of a byte[] */
public abstract class Hash {
  /**
   * Implementations decide what i and j mean; MurmurHash hashes the first i bytes, seeded with j.
   */
  public abstract int hash(byte[] b, int i, int j);
}
