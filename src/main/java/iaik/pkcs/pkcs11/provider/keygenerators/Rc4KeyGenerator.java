package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * KeyGenerator for the PKCS#11 RC4 key type.
 * 
 */
public class Rc4KeyGenerator extends PKCS11KeyGenerator {

  private static final boolean DEBUG = false;

  /**
   * default constructor.
   */
  public Rc4KeyGenerator() {
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // RC4 generation on the token; the spec's key template gives length and other attributes.
    return Mechanism.RC4_KEY_GEN;
  }

}
