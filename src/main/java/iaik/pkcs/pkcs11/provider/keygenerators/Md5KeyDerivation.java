package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * KeyGenerator that performs a MD5_KEY_DERIVATION on the token.
 * 
 */
public class Md5KeyDerivation extends PKCS11KeyDerivation {

  private final static boolean DEBUG = false;

  /**
   * default constructor.
   */
  public Md5KeyDerivation() {
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // The key is derived on the token from the spec's base key, with the spec's template for
    // attributes.
    return Mechanism.MD5_KEY_DERIVATION;
  }

}
