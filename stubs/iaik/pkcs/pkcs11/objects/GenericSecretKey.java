// Replaces the absent PKCS#11 wrapper API for this project: a generic secret key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A generic secret key.
 */
public class GenericSecretKey extends SecretKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public GenericSecretKey() {
    super(CKK_GENERIC_SECRET, true);
  }

  /** CKA_VALUE, the key bytes. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
