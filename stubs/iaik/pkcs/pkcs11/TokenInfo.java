// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

/**
 * Information about a token, from C_GetTokenInfo.
 */
public class TokenInfo {

  /**
   * The JDK's token info.
   */
  protected CK_TOKEN_INFO info_;

  /**
   * Wraps the JDK's token info.
   */
  TokenInfo(CK_TOKEN_INFO info) {
    info_ = info;
  }

  /**
   * Returns the label.
   */
  public String getLabel() {
    return new String(info_.label).trim();
  }

  /**
   * Returns the manufacturer ID.
   */
  public String getManufacturerID() {
    return new String(info_.manufacturerID).trim();
  }

  /**
   * Returns the model.
   */
  public String getModel() {
    return new String(info_.model).trim();
  }

  /**
   * Returns the serial number.
   */
  public String getSerialNumber() {
    return new String(info_.serialNumber).trim();
  }

  /**
   * Returns the free private memory.
   */
  public long getFreePrivateMemory() {
    return info_.ulFreePrivateMemory;
  }

  /**
   * Returns the free public memory.
   */
  public long getFreePublicMemory() {
    return info_.ulFreePublicMemory;
  }

  /**
   * Tells whether the token has a random number generator.
   */
  public boolean isRNG() {
    return (info_.flags & CKF_RNG) != 0;
  }

  /**
   * Tells whether the token needs a login.
   */
  public boolean isLoginRequired() {
    return (info_.flags & CKF_LOGIN_REQUIRED) != 0;
  }

  /**
   * Tells whether the user PIN is locked.
   */
  public boolean isUserPinLocked() {
    return (info_.flags & CKF_USER_PIN_LOCKED) != 0;
  }

  /**
   * Tells whether the next wrong user PIN locks it.
   */
  public boolean isUserPinFinalTry() {
    return (info_.flags & CKF_USER_PIN_FINAL_TRY) != 0;
  }

  /**
   * Tells whether the token has a PIN pad.
   */
  public boolean isProtectedAuthenticationPath() {
    return (info_.flags & CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
  }

  /**
   * Returns the JDK's description.
   */
  public String toString() {
    return info_.toString();
  }
}
