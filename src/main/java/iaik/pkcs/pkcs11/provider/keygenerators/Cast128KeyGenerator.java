/*
 * Supplies the CAST128 mechanism to the shared PKCS#11 generator base, which generates each key
 * through a token session.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

public class Cast128KeyGenerator extends PKCS11KeyGenerator {

  private static final boolean DEBUG = false;

  /**
   * default constructor.
   */
  public Cast128KeyGenerator() {
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // isSupportedBy also checks this mechanism against the token.
    return Mechanism.CAST128_KEY_GEN;
  }

}
