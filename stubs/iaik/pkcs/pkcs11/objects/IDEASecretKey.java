// Replaces the absent PKCS#11 wrapper API for this project: an IDEA secret key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An IDEA secret key.
 */
public class IDEASecretKey extends SecretKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public IDEASecretKey() {
    super(CKK_IDEA, false);
  }

  /** CKA_VALUE, the key bytes. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
