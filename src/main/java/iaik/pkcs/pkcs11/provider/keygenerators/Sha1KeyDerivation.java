package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * KeyGenerator that performs a SHA1_KEY_DERIVATION on the token.
 * 
 */
public class Sha1KeyDerivation extends PKCS11KeyDerivation {

  private final static boolean DEBUG = false;

  /**
   * default constructor.
   */
  public Sha1KeyDerivation() {
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Derives from the spec's base key; the token must report this mechanism with the derive flag.
    return Mechanism.SHA1_KEY_DERIVATION;
  }

}
