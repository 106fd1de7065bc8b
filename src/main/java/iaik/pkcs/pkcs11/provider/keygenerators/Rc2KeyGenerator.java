package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * KeyGenerator for the PKCS#11 RC2 key type.
 * 
 */
public class Rc2KeyGenerator extends PKCS11KeyGenerator {

  private static final boolean DEBUG = false;

  /**
   * default constructor.
   */
  public Rc2KeyGenerator() {
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // RC2 generation on the token; the spec's key template gives length and other attributes.
    return Mechanism.RC2_KEY_GEN;
  }

}
