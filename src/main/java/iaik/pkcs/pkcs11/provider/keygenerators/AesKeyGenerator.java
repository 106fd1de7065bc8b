package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * KeyGenerator for the PKCS#11 AES key type.
 * 
 */
public class AesKeyGenerator extends PKCS11KeyGenerator {

  private static final boolean DEBUG = false;

  /**
   * default constructor.
   */
  public AesKeyGenerator() {
  }

  /**
   * @return the AES key generation Mechanism.
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Only the mechanism varies between generators; the key template in the spec supplies the
    // key's attributes, length included.
    return Mechanism.AES_KEY_GEN;
  }

}
