// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Conversions for attribute values.
 */
public class Util {

  /**
   * Returns the big-endian magnitude of a non-negative number, without a sign byte.
   */
  public static byte[] unsignedBigIntergerToByteArray(BigInteger value) {
    byte[] bytes = value.toByteArray();
    return (bytes.length > 1 && bytes[0] == 0) ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }
}
