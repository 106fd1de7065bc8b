// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * A slot of a module; equal by module and slot ID.
 */
public class Slot {

  /**
   * The module.
   */
  protected Module module_;

  /**
   * The slot ID.
   */
  protected long slotID_;

  /**
   * Creates the slot of the given ID.
   */
  Slot(Module module, long slotID) {
    module_ = module;
    slotID_ = slotID;
  }

  /**
   * Returns the slot ID.
   */
  public long getSlotID() {
    return slotID_;
  }

  /**
   * Returns the current slot information.
   */
  public SlotInfo getSlotInfo() throws TokenException {
    try {
      return new SlotInfo(module_.pkcs11_.C_GetSlotInfo(slotID_));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns the token in the slot, or null if there is none.
   */
  public Token getToken() throws TokenException {
    return getSlotInfo().isTokenPresent() ? new Token(this) : null;
  }

  /**
   * Equal to slots of the same module and ID.
   */
  public boolean equals(java.lang.Object other) {
    return (other instanceof Slot) && ((Slot) other).slotID_ == slotID_ && ((Slot) other).module_.equals(module_);
  }

  /**
   * Hashes the module and the ID.
   */
  public int hashCode() {
    return module_.hashCode() ^ Long.hashCode(slotID_);
  }

  /**
   * Returns the slot ID and the module.
   */
  public String toString() {
    return "slot " + slotID_ + " of " + module_;
  }
}
