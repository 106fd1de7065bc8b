package iaik.pkcs.pkcs11.provider;

import java.util.Arrays;

/**
 * A byte array that is equal to another by content, for use as a Hashtable key.
 */
public class ComparableByteArray
{
  /**
   * The wrapped bytes (not copied).
   */
  protected byte[] bytes_;

  /**
   * Wraps the given bytes.
   *
   * @param bytes The bytes.
   */
  public ComparableByteArray(byte[] bytes)
  {
    // Changing the array after use as a key changes its hash, and the entry is lost.
    bytes_ = bytes;
  }

  /**
   * Compares the content with that of another ComparableByteArray.
   *
   * @param obj The object to compare with.
   * @return True if obj is a ComparableByteArray with the same bytes.
   */
  public boolean equals(Object obj)
  {
    // Two wrappers of null are equal, and both hash to 0.
    return (obj instanceof ComparableByteArray) && Arrays.equals(bytes_, ((ComparableByteArray) obj).bytes_);
  }

  /**
   * Returns a hash code of the content.
   *
   * @return The hash code.
   */
  public int hashCode()
  {
    return Arrays.hashCode(bytes_);
  }
}
