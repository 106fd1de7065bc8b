// Replaces the absent PKCS#11 wrapper API for this project: a double-length DES secret key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A double-length DES secret key.
 */
public class DES2SecretKey extends SecretKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public DES2SecretKey() {
    super(CKK_DES2, false);
  }

  /** CKA_VALUE, the key bytes. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
