// Replaces the absent PKCS#11 wrapper API for this project: an RC5 secret key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An RC5 secret key.
 */
public class RC5SecretKey extends SecretKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public RC5SecretKey() {
    super(CKK_RC5, true);
  }

  /** CKA_VALUE, the key bytes. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

  /** CKA_VALUE_LEN, the key length in bytes. */
  public LongAttribute getValueLen() {
    return (LongAttribute) getAttribute(CKA_VALUE_LEN);
  }

}
