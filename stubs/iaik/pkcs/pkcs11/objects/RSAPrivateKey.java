// Replaces the absent PKCS#11 wrapper API for this project: an RSA private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An RSA private key.
 */
public class RSAPrivateKey extends PrivateKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public RSAPrivateKey() {
    getKeyType().setLongValue(Long.valueOf(CKK_RSA));
    putByteArrayAttributes(new long[] { CKA_MODULUS, CKA_PUBLIC_EXPONENT, CKA_PRIVATE_EXPONENT, CKA_PRIME_1,
        CKA_PRIME_2, CKA_EXPONENT_1, CKA_EXPONENT_2, CKA_COEFFICIENT });
  }

  /** CKA_MODULUS. */
  public ByteArrayAttribute getModulus() {
    return (ByteArrayAttribute) getAttribute(CKA_MODULUS);
  }

  /** CKA_PUBLIC_EXPONENT. */
  public ByteArrayAttribute getPublicExponent() {
    return (ByteArrayAttribute) getAttribute(CKA_PUBLIC_EXPONENT);
  }

  /** CKA_PRIVATE_EXPONENT. */
  public ByteArrayAttribute getPrivateExponent() {
    return (ByteArrayAttribute) getAttribute(CKA_PRIVATE_EXPONENT);
  }

  /** CKA_PRIME_1. */
  public ByteArrayAttribute getPrime1() {
    return (ByteArrayAttribute) getAttribute(CKA_PRIME_1);
  }

  /** CKA_PRIME_2. */
  public ByteArrayAttribute getPrime2() {
    return (ByteArrayAttribute) getAttribute(CKA_PRIME_2);
  }

  /** CKA_EXPONENT_1. */
  public ByteArrayAttribute getExponent1() {
    return (ByteArrayAttribute) getAttribute(CKA_EXPONENT_1);
  }

  /** CKA_EXPONENT_2. */
  public ByteArrayAttribute getExponent2() {
    return (ByteArrayAttribute) getAttribute(CKA_EXPONENT_2);
  }

  /** CKA_COEFFICIENT. */
  public ByteArrayAttribute getCoefficient() {
    return (ByteArrayAttribute) getAttribute(CKA_COEFFICIENT);
  }

}
