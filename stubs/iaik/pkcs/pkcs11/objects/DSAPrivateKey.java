// Replaces the absent PKCS#11 wrapper API for this project: a DSA private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A DSA private key.
 */
public class DSAPrivateKey extends PrivateKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public DSAPrivateKey() {
    getKeyType().setLongValue(Long.valueOf(CKK_DSA));
    putByteArrayAttributes(new long[] { CKA_PRIME, CKA_SUBPRIME, CKA_BASE, CKA_VALUE });
  }

  /** CKA_PRIME. */
  public ByteArrayAttribute getPrime() {
    return (ByteArrayAttribute) getAttribute(CKA_PRIME);
  }

  /** CKA_SUBPRIME. */
  public ByteArrayAttribute getSubprime() {
    return (ByteArrayAttribute) getAttribute(CKA_SUBPRIME);
  }

  /** CKA_BASE. */
  public ByteArrayAttribute getBase() {
    return (ByteArrayAttribute) getAttribute(CKA_BASE);
  }

  /** CKA_VALUE, the private value x. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
