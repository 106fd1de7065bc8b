// Replaces the absent PKCS#11 wrapper API for this project: a CAST secret key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A CAST secret key.
 */
public class CASTSecretKey extends SecretKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public CASTSecretKey() {
    super(CKK_CAST, true);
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
