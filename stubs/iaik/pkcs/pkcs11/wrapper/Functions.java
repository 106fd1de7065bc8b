// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.wrapper;

/**
 * Text helpers.
 */
public class Functions {

  /**
   * Returns the bytes as hex text.
   */
  public static String toHexString(byte[] value) {
    return sun.security.pkcs11.wrapper.Functions.toHexString(value);
  }
}
