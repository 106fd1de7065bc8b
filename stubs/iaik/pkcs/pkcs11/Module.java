// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.io.IOException;
import java.util.HashSet;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * A PKCS#11 module, named by the path of its library; modules of equal paths are equal.
 */
public class Module {

  /**
   * Paths of the modules finalized here; the JDK keeps them loaded and will not initialize them again.
   */
  protected static HashSet finalizedPaths_ = new HashSet();

  /**
   * The path of the library.
   */
  protected String path_;

  /**
   * The JDK's binding of the library, set by initialize.
   */
  protected PKCS11 pkcs11_;

  /**
   * Creates a module for the library path.
   */
  protected Module(String path) {
    path_ = path;
  }

  /**
   * Returns a module for the library at the path; initialize loads it.
   */
  public static Module getInstance(String pkcs11ModulePath) {
    // Unlike IAIK's Module.getInstance, which loads the library at once, this only keeps the path,
    // so pkcs11_ stays null and every other call fails until initialize has run.
    return new Module(pkcs11ModulePath);
  }

  /**
   * Loads the library, if not yet loaded, and initializes it (C_Initialize); null args mean default
   * initialization.
   */
  public void initialize(DefaultInitializeArgs initArgs) throws TokenException {
    CK_C_INITIALIZE_ARGS args = null;
    if (initArgs != null) {
      args = new CK_C_INITIALIZE_ARGS();
      args.pReserved = initArgs.reserved_;
    }
    try {
      pkcs11_ = PKCS11.getInstance(path_, "C_GetFunctionList", args, false);
    } catch (IOException ex) {
      throw new TokenException(ex.toString());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
    // The JDK calls C_Initialize only when it first loads a library, so after a finalize we call it.
    if (finalizedPaths_.contains(path_)) {
      NativeCalls.initialize(path_, (initArgs == null) ? null : initArgs.reserved_);
      finalizedPaths_.remove(path_);
    }
  }

  /**
   * Finalizes the module (C_Finalize).
   */
  public void finalize(java.lang.Object reserved) throws TokenException {
    try {
      pkcs11_.C_Finalize(reserved);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
    finalizedPaths_.add(path_);
  }

  /**
   * Returns the module information.
   */
  public Info getInfo() throws TokenException {
    try {
      return new Info(pkcs11_.C_GetInfo());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns the slots, only those with a token if tokenPresent is true.
   */
  public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
    try {
      long[] ids = pkcs11_.C_GetSlotList(tokenPresent);
      Slot[] slots = new Slot[ids.length];
      for (int i = 0; i < ids.length; i++) {
        slots[i] = new Slot(this, ids[i]);
      }
      return slots;
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns the slot of the next slot event (C_WaitForSlotEvent). With dontBlock true it returns at
   * once and, if no event is pending, throws a PKCS11Exception with CKR_NO_EVENT.
   */
  public Slot waitForSlotEvent(boolean dontBlock, java.lang.Object reserved) throws TokenException {
    return new Slot(this, NativeCalls.waitForSlotEvent(path_, dontBlock ? PKCS11Constants.CKF_DONT_BLOCK : 0));
  }

  /**
   * Equal to modules of the same path.
   */
  public boolean equals(java.lang.Object other) {
    return (other instanceof Module) && ((Module) other).path_.equals(path_);
  }

  /**
   * Hashes the path.
   */
  public int hashCode() {
    return path_.hashCode();
  }

  /**
   * Returns the path.
   */
  public String toString() {
    return path_;
  }
}
