package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * KeyGenerator for the PKCS#11 DES key type.
 * 
 */
public class DesKeyGenerator extends PKCS11KeyGenerator {

  private static final boolean DEBUG = false;

  /**
   * default constructor.
   */
  public DesKeyGenerator() {
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // The token must report this mechanism with the generate flag for isSupportedBy to succeed.
    return Mechanism.DES_KEY_GEN;
  }

}
