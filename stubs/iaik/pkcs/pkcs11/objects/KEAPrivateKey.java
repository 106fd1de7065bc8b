// Replaces the absent PKCS#11 wrapper API for this project: a KEA private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A KEA private key.
 */
public class KEAPrivateKey extends PrivateKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public KEAPrivateKey() {
    getKeyType().setLongValue(Long.valueOf(CKK_KEA));
    // CKA_VALUE has no getter here, unlike IAIK's KEAPrivateKey.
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

}
