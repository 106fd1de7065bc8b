// Replaces the absent PKCS#11 wrapper API for this project: a PKCS#11 private key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A private key of any type.
 */
public class PrivateKey extends Key {

  /** Creates a template for all private keys: only CKA_CLASS is present. */
  public PrivateKey() {
    getObjectClass().setLongValue(ObjectClass.PRIVATE_KEY);
    // Unlike IAIK's PrivateKey, no CKA_SUBJECT or CKA_EXTRACTABLE attribute is added.
    putBooleanAttributes(new long[] { CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_SIGN_RECOVER, CKA_UNWRAP,
        CKA_ALWAYS_SENSITIVE, CKA_NEVER_EXTRACTABLE });
    putAttribute(new LongAttribute(CKA_AUTH_PIN_FLAGS));
  }

  /** CKA_SENSITIVE. */
  public BooleanAttribute getSensitive() {
    return (BooleanAttribute) getAttribute(CKA_SENSITIVE);
  }

  /** CKA_DECRYPT. */
  public BooleanAttribute getDecrypt() {
    return (BooleanAttribute) getAttribute(CKA_DECRYPT);
  }

  /** CKA_SIGN. */
  public BooleanAttribute getSign() {
    return (BooleanAttribute) getAttribute(CKA_SIGN);
  }

  /** CKA_SIGN_RECOVER. */
  public BooleanAttribute getSignRecover() {
    return (BooleanAttribute) getAttribute(CKA_SIGN_RECOVER);
  }

  /** CKA_UNWRAP. */
  public BooleanAttribute getUnwrap() {
    return (BooleanAttribute) getAttribute(CKA_UNWRAP);
  }

  /** CKA_ALWAYS_SENSITIVE. */
  public BooleanAttribute getAlwaysSensitive() {
    return (BooleanAttribute) getAttribute(CKA_ALWAYS_SENSITIVE);
  }

  /** CKA_NEVER_EXTRACTABLE. */
  public BooleanAttribute getNeverExtractable() {
    return (BooleanAttribute) getAttribute(CKA_NEVER_EXTRACTABLE);
  }

  /** CKA_AUTH_PIN_FLAGS. */
  public Attribute getAuthPinFlags() {
    return getAttribute(CKA_AUTH_PIN_FLAGS);
  }

}
