// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.Functions;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * The state of a session (a CKS_ code).
 */
public class State {

  /** A read-only session with the user logged in. */
  public static final State RO_USER_FUNCTIONS = new State(PKCS11Constants.CKS_RO_USER_FUNCTIONS);

  /** A read-write session with the user logged in. */
  public static final State RW_USER_FUNCTIONS = new State(PKCS11Constants.CKS_RW_USER_FUNCTIONS);

  /** A read-write session with the security officer logged in. */
  public static final State RW_SO_FUNCTIONS = new State(PKCS11Constants.CKS_RW_SO_FUNCTIONS);

  /**
   * The CKS_ code.
   */
  protected long code_;

  /**
   * Creates the state of the given CKS_ code.
   */
  State(long code) {
    code_ = code;
  }

  /**
   * Equal to states of the same code.
   */
  public boolean equals(java.lang.Object other) {
    return (other instanceof State) && ((State) other).code_ == code_;
  }

  /**
   * Hashes the code.
   */
  public int hashCode() {
    return Long.hashCode(code_);
  }

  /**
   * Returns the CKS_ name.
   */
  public String toString() {
    return Functions.sessionStateToString(code_);
  }
}
