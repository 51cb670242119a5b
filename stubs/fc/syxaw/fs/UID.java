package fc.syxaw.fs;

/**
 * Stand-in for the file-synchronisation layer's object identifier. A UID is a few bytes (this
 * storage makes them with fc.util.dessy.VarLongUtil.fromLong from a running number, and the
 * index reads the number back with VarLongUtil.toLong); it is written as hex, two digits a byte.
 */
public class UID
{
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private final byte[] value;

  private UID(byte[] value)
  {
    this.value = value;
  }

  /**
   * The UID with the given bytes.
   */
  public static UID fromValue(byte[] value)
  {
    return new UID(value);
  }

  /**
   * The UID written by toHexString.
   *
   * @throws IllegalArgumentException if the string is not an even number of hex digits.
   */
  public static UID parse(String hex)
  {
    if (hex == null || hex.length() % 2 != 0)
    {
      throw new IllegalArgumentException("Not a UID: " + hex);
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
    {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
      {
        throw new IllegalArgumentException("Not a UID: " + hex);
      }
      bytes[i] = (byte) ((hi << 4) | lo);
    }
    return new UID(bytes);
  }

  public final byte[] getBytes()
  {
    return value;
  }

  public final byte[] getValue()
  {
    return value;
  }

  public final String toHexString()
  {
    StringBuffer sb = new StringBuffer(value.length * 2);
    for (int i = 0; i < value.length; i++)
    {
      sb.append(HEX[(value[i] >> 4) & 0xf]).append(HEX[value[i] & 0xf]);
    }
    return sb.toString();
  }

  public final String toString()
  {
    return toHexString();
  }
}
