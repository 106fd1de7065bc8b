// Replaces the absent PKCS#11 wrapper API for this project: a DH private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A DH private key.
 */
public class DHPrivateKey extends PrivateKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public DHPrivateKey() {
    getKeyType().setLongValue(Long.valueOf(CKK_DH));
    putByteArrayAttributes(new long[] { CKA_PRIME, CKA_BASE, CKA_VALUE });
    putAttribute(new LongAttribute(CKA_VALUE_BITS));
  }

  /** CKA_PRIME. */
  public ByteArrayAttribute getPrime() {
    return (ByteArrayAttribute) getAttribute(CKA_PRIME);
  }

  /** CKA_BASE. */
  public ByteArrayAttribute getBase() {
    return (ByteArrayAttribute) getAttribute(CKA_BASE);
  }

  /** CKA_VALUE, the private value x. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

  /** CKA_VALUE_BITS. */
  public LongAttribute getValueBits() {
    return (LongAttribute) getAttribute(CKA_VALUE_BITS);
  }

}
