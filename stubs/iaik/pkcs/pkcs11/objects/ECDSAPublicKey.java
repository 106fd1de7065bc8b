// Replaces the absent PKCS#11 wrapper API for this project: an EC public key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An EC public key.
 */
public class ECDSAPublicKey extends PublicKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public ECDSAPublicKey() {
    getKeyType().setLongValue(Long.valueOf(CKK_EC));
    putByteArrayAttributes(new long[] { CKA_EC_PARAMS, CKA_EC_POINT });
  }

  /** CKA_EC_PARAMS, the DER curve parameters. */
  public ByteArrayAttribute getEcdsaParams() {
    return (ByteArrayAttribute) getAttribute(CKA_EC_PARAMS);
  }

  /** CKA_EC_POINT, the DER OCTET STRING of the point. */
  public ByteArrayAttribute getEcPoint() {
    return (ByteArrayAttribute) getAttribute(CKA_EC_POINT);
  }

}
