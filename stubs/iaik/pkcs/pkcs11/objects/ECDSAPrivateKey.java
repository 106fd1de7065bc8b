// Replaces the absent PKCS#11 wrapper API for this project: an EC private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An EC private key.
 */
public class ECDSAPrivateKey extends PrivateKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public ECDSAPrivateKey() {
    getKeyType().setLongValue(Long.valueOf(CKK_EC));
    putByteArrayAttributes(new long[] { CKA_EC_PARAMS, CKA_VALUE });
  }

  /** CKA_EC_PARAMS, the DER curve parameters. */
  public ByteArrayAttribute getEcdsaParams() {
    return (ByteArrayAttribute) getAttribute(CKA_EC_PARAMS);
  }

  /** CKA_VALUE, the private value. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
