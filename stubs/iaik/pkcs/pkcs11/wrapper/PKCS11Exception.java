// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/**
 * A token call that returned a CKR_ error code.
 */
public class PKCS11Exception extends TokenException {

  /**
   * The CKR_ code of the failed call.
   */
  protected long errorCode_;

  /**
   * Creates an exception for the given CKR_ code, named in the message.
   */
  public PKCS11Exception(long errorCode) {
    super(new sun.security.pkcs11.wrapper.PKCS11Exception(errorCode, null).getMessage());
    errorCode_ = errorCode;
  }

  /**
   * Returns the CKR_ code of the failed call.
   */
  public long getErrorCode() {
    return errorCode_;
  }
}
