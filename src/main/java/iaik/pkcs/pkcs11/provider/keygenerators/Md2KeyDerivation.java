package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * KeyGenerator that performs a MD2_KEY_DERIVATION on the token.
 * 
 */
public class Md2KeyDerivation extends PKCS11KeyDerivation {

  private final static boolean DEBUG = false;

  /**
   * default constructor.
   */
  public Md2KeyDerivation() {
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Derives from the spec's base key; isSupportedBy checks the token for this mechanism with the
    // derive flag set.
    return Mechanism.MD2_KEY_DERIVATION;
  }

}
