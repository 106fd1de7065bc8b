// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

/**
 * A failed token operation.
 */
public class TokenException extends Exception {

  /**
   * Creates an exception with the given message.
   */
  public TokenException(String message) {
    super(message);
  }
}
