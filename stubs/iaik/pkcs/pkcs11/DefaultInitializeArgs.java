// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

/**
 * Arguments for initializing a module.
 */
public class DefaultInitializeArgs {

  /**
   * The bytes for the pReserved field, or null.
   */
  protected byte[] reserved_;

  /**
   * Creates empty arguments.
   */
  public DefaultInitializeArgs() {
  }

  /**
   * Sets the bytes for the pReserved field.
   */
  public void setReserved(byte[] reserved) {
    reserved_ = reserved;
  }
}
