// Replaces the absent PKCS#11 wrapper API for this project: a DH public key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A DH public key.
 */
public class DHPublicKey extends PublicKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public DHPublicKey() {
    getKeyType().setLongValue(Long.valueOf(CKK_DH));
    putByteArrayAttributes(new long[] { CKA_PRIME, CKA_BASE, CKA_VALUE });
  }

  /** CKA_PRIME. */
  public ByteArrayAttribute getPrime() {
    return (ByteArrayAttribute) getAttribute(CKA_PRIME);
  }

  /** CKA_BASE. */
  public ByteArrayAttribute getBase() {
    return (ByteArrayAttribute) getAttribute(CKA_BASE);
  }

  /** CKA_VALUE, the public value y. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
