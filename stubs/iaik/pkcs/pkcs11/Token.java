// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * The token in a slot; equal by slot.
 */
public class Token {

  /**
   * The slot.
   */
  protected Slot slot_;

  /**
   * Creates the token of the slot.
   */
  Token(Slot slot) {
    slot_ = slot;
  }

  /**
   * Reads the current token information.
   */
  public TokenInfo getTokenInfo() throws TokenException {
    try {
      return new TokenInfo(slot_.module_.pkcs11_.C_GetTokenInfo(slot_.slotID_));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns the mechanisms the token supports.
   */
  public Mechanism[] getMechanismList() throws TokenException {
    try {
      long[] types = slot_.module_.pkcs11_.C_GetMechanismList(slot_.slotID_);
      Mechanism[] mechanisms = new Mechanism[types.length];
      for (int i = 0; i < types.length; i++) {
        mechanisms[i] = new Mechanism(types[i]);
      }
      return mechanisms;
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns a new info on the features of the mechanism.
   */
  public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    try {
      return new MechanismInfo(slot_.module_.pkcs11_.C_GetMechanismInfo(slot_.slotID_, mechanism.type_));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Opens a session, serial and read-write as asked; application and notify are not used.
   */
  public Session openSession(boolean serialSession, boolean rwSession, java.lang.Object application,
      java.lang.Object notify) throws TokenException {
    // The IAIK wrapper passes application and notify on for session callbacks; this stub always
    // opens the session with neither.
    long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0) | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
    try {
      return new Session(this, slot_.module_.pkcs11_.C_OpenSession(slot_.slotID_, flags, null, null));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Equal to the token of the same slot.
   */
  public boolean equals(java.lang.Object other) {
    return (other instanceof Token) && ((Token) other).slot_.equals(slot_);
  }

  /**
   * Hashes the slot.
   */
  public int hashCode() {
    return slot_.hashCode();
  }
}
