// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Information about a slot, from C_GetSlotInfo.
 */
public class SlotInfo {

  /**
   * The JDK's slot info.
   */
  protected CK_SLOT_INFO info_;

  /**
   * Wraps the JDK's slot info.
   */
  SlotInfo(CK_SLOT_INFO info) {
    info_ = info;
  }

  /**
   * Returns the slot description.
   */
  public String getSlotDescription() {
    return new String(info_.slotDescription).trim();
  }

  /**
   * Tells whether a token is in the slot.
   */
  public boolean isTokenPresent() {
    return (info_.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
  }
}
