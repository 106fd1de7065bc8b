package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Generator for the PKCS#11 "generic secret" key type. This key generator can be used to generate
 * HMAC keys, too.
 * 
 */
public class GenericSecretKeyGenerator extends PKCS11KeyGenerator {

  private static final boolean DEBUG = false;

  /**
   * default constructor.
   */
  public GenericSecretKeyGenerator() {
  }

  /**
   * @return the generic secret key generation Mechanism.
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    // The key template must give the attributes the token needs for a generic secret, such as
    // length.
    return Mechanism.GENERIC_SECRET_KEY_GEN;
  }

}
