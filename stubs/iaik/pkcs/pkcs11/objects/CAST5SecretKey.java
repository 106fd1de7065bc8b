// Replaces the absent PKCS#11 wrapper API for this project: a CAST5 secret key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A CAST5 secret key.
 */
public class CAST5SecretKey extends SecretKey {

  /** Creates a template with CKA_CLASS and CKA_KEY_TYPE present. */
  public CAST5SecretKey() {
    super(CKK_CAST5, true);
  }

  /** CKA_VALUE_LEN, the key length in bytes. */
  public LongAttribute getValueLen() {
    return (LongAttribute) getAttribute(CKA_VALUE_LEN);
  }

}
