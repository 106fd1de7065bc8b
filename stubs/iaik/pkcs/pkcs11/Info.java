// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_INFO;

/**
 * Information about a module, from C_GetInfo.
 */
public class Info {

  /**
   * The JDK's module info.
   */
  protected CK_INFO info_;

  /**
   * Wraps the JDK's module info.
   */
  Info(CK_INFO info) {
    info_ = info;
  }

  /**
   * Returns the library description.
   */
  public String getLibraryDescription() {
    return new String(info_.libraryDescription).trim();
  }
}
