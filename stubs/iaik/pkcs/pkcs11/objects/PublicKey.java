// Replaces the absent PKCS#11 wrapper API for this project: a PKCS#11 public key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A public key of any type.
 */
public class PublicKey extends Key {

  /** Creates a template for all public keys: only CKA_CLASS is present. */
  public PublicKey() {
    getObjectClass().setLongValue(ObjectClass.PUBLIC_KEY);
    // Unlike IAIK's PublicKey, CKA_SUBJECT is not added here.
    putBooleanAttributes(new long[] { CKA_ENCRYPT, CKA_VERIFY, CKA_VERIFY_RECOVER, CKA_WRAP });
  }

  /** CKA_ENCRYPT. */
  public BooleanAttribute getEncrypt() {
    return (BooleanAttribute) getAttribute(CKA_ENCRYPT);
  }

  /** CKA_VERIFY. */
  public BooleanAttribute getVerify() {
    return (BooleanAttribute) getAttribute(CKA_VERIFY);
  }

  /** CKA_VERIFY_RECOVER. */
  public BooleanAttribute getVerifyRecover() {
    return (BooleanAttribute) getAttribute(CKA_VERIFY_RECOVER);
  }

  /** CKA_WRAP. */
  public BooleanAttribute getWrap() {
    return (BooleanAttribute) getAttribute(CKA_WRAP);
  }

}
