// Replaces the absent PKCS#11 wrapper API for this project: a PKCS#11 key.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A key of any class; as a template it matches all objects.
 */
public class Key extends Storage {

  /** Creates a template with no attribute present. */
  public Key() {
    putAttribute(new LongAttribute(Attribute.KEY_TYPE));
    putAttribute(new ByteArrayAttribute(Attribute.ID));
    putAttribute(new LongAttribute(CKA_KEY_GEN_MECHANISM));
    // Unlike IAIK's Key, no CKA_START_DATE or CKA_END_DATE attribute is added.
    putBooleanAttributes(new long[] { CKA_LOCAL, CKA_DERIVE });
  }

  /** CKA_ID. */
  public ByteArrayAttribute getId() {
    return (ByteArrayAttribute) getAttribute(CKA_ID);
  }

  /** CKA_KEY_TYPE, the CKK_ key type. */
  public LongAttribute getKeyType() {
    return (LongAttribute) getAttribute(CKA_KEY_TYPE);
  }

  /** CKA_KEY_GEN_MECHANISM. */
  public LongAttribute getKeyGenMechanism() {
    return (LongAttribute) getAttribute(CKA_KEY_GEN_MECHANISM);
  }

  /** CKA_LOCAL. */
  public BooleanAttribute getLocal() {
    return (BooleanAttribute) getAttribute(CKA_LOCAL);
  }

  /** CKA_DERIVE. */
  public BooleanAttribute getDerive() {
    return (BooleanAttribute) getAttribute(CKA_DERIVE);
  }

}
