// Replaces the absent PKCS#11 wrapper API for this project: a DES secret key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A DES secret key.
 */
public class DESSecretKey extends SecretKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public DESSecretKey() {
    super(CKK_DES, false);
  }

  /** CKA_VALUE, the key bytes. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
