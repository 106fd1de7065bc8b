// Replaces the absent PKCS#11 wrapper API for this project: a PKCS#11 secret key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A secret key of any type.
 */
public class SecretKey extends Key {

  /** Creates a template for all secret keys: only CKA_CLASS is present. */
  public SecretKey() {
    getObjectClass().setLongValue(ObjectClass.SECRET_KEY);
    // Unlike IAIK's SecretKey, this stub lacks the encrypt, decrypt, sign, verify, wrap and unwrap
    // attributes.
    putBooleanAttributes(new long[] { CKA_SENSITIVE, CKA_EXTRACTABLE, CKA_ALWAYS_SENSITIVE,
        CKA_NEVER_EXTRACTABLE });
  }

  /** Creates a template of the given CKK_ type with CKA_VALUE, and CKA_VALUE_LEN if asked for. */
  protected SecretKey(long keyType, boolean hasValueLen) {
    this();
    getKeyType().setLongValue(Long.valueOf(keyType));
    putAttribute(new ByteArrayAttribute(Attribute.VALUE));
    if (hasValueLen) {
      putAttribute(new LongAttribute(Attribute.VALUE_LEN));
    }
  }

  /** CKA_SENSITIVE. */
  public BooleanAttribute getSensitive() {
    return (BooleanAttribute) getAttribute(CKA_SENSITIVE);
  }

  /** CKA_EXTRACTABLE. */
  public BooleanAttribute getExtractable() {
    return (BooleanAttribute) getAttribute(CKA_EXTRACTABLE);
  }

  /** CKA_ALWAYS_SENSITIVE. */
  public BooleanAttribute getAlwaysSensitive() {
    return (BooleanAttribute) getAttribute(CKA_ALWAYS_SENSITIVE);
  }

  /** CKA_NEVER_EXTRACTABLE. */
  public BooleanAttribute getNeverExtractable() {
    return (BooleanAttribute) getAttribute(CKA_NEVER_EXTRACTABLE);
  }

}
