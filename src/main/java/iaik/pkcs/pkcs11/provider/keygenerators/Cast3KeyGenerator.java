package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * KeyGenerator for the PKCS#11 CAST3 key type.
 * 
 */
public class Cast3KeyGenerator extends PKCS11KeyGenerator {

  private static final boolean DEBUG = false;

  /**
   * default constructor.
   */
  public Cast3KeyGenerator() {
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // This mechanism is also what isSupportedBy checks the token for, with the generate flag set.
    return Mechanism.CAST3_KEY_GEN;
  }

}
