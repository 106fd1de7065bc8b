// Replaces the absent PKCS#11 wrapper API for this project: an RSA public key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An RSA public key.
 */
public class RSAPublicKey extends PublicKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public RSAPublicKey() {
    getKeyType().setLongValue(Long.valueOf(CKK_RSA));
    putByteArrayAttributes(new long[] { CKA_MODULUS, CKA_PUBLIC_EXPONENT });
    putAttribute(new LongAttribute(CKA_MODULUS_BITS));
  }

  /** CKA_MODULUS. */
  public ByteArrayAttribute getModulus() {
    return (ByteArrayAttribute) getAttribute(CKA_MODULUS);
  }

  /** CKA_PUBLIC_EXPONENT. */
  public ByteArrayAttribute getPublicExponent() {
    return (ByteArrayAttribute) getAttribute(CKA_PUBLIC_EXPONENT);
  }

  /** CKA_MODULUS_BITS. */
  public LongAttribute getModulusBits() {
    return (LongAttribute) getAttribute(CKA_MODULUS_BITS);
  }

}
