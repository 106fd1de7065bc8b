// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.wrapper;

/**
 * The PKCS#11 return codes the project compares with.
 */
public interface PKCS11Constants {

  /**
   * The PIN is wrong.
   */
  static final long CKR_PIN_INCORRECT = 0x000000A0L;

  /**
   * The new PIN has invalid characters.
   */
  static final long CKR_PIN_INVALID = 0x000000A1L;

  /**
   * The new PIN is too long or too short.
   */
  static final long CKR_PIN_LEN_RANGE = 0x000000A2L;

  /**
   * The signature is not valid.
   */
  static final long CKR_SIGNATURE_INVALID = 0x000000C0L;

  /**
   * The signature has the wrong length.
   */
  static final long CKR_SIGNATURE_LEN_RANGE = 0x000000C1L;

  /**
   * The call needs a logged-in user.
   */
  static final long CKR_USER_NOT_LOGGED_IN = 0x00000101L;
}
