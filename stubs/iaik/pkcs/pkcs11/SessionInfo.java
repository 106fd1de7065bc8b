// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Information about a session, from C_GetSessionInfo.
 */
public class SessionInfo {

  /**
   * The JDK's session info.
   */
  protected CK_SESSION_INFO info_;

  /**
   * Wraps the JDK's session info.
   */
  SessionInfo(CK_SESSION_INFO info) {
    info_ = info;
  }

  /**
   * Returns the state of the session.
   */
  public State getState() {
    return new State(info_.state);
  }

  /**
   * Tells whether the session is read-write.
   */
  public boolean isRwSession() {
    return (info_.flags & PKCS11Constants.CKF_RW_SESSION) != 0;
  }
}
