// Replaces the absent PKCS#11 wrapper API for this project: a PKCS#11 storage object.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A storage object (key, certificate or data) with its token, private and label attributes.
 */
public class Storage extends Object {

  /** Creates a template with no attribute present. */
  public Storage() {
    // Unlike IAIK's Storage, no CKA_MODIFIABLE attribute is added.
    putBooleanAttributes(new long[] { CKA_TOKEN, CKA_PRIVATE });
    putAttribute(new CharArrayAttribute(Attribute.LABEL));
  }

  /** CKA_TOKEN, true for a token (persistent) object. */
  public BooleanAttribute getToken() {
    return (BooleanAttribute) getAttribute(CKA_TOKEN);
  }

  /** CKA_PRIVATE. */
  public BooleanAttribute getPrivate() {
    return (BooleanAttribute) getAttribute(CKA_PRIVATE);
  }

  /** CKA_LABEL. */
  public CharArrayAttribute getLabel() {
    return (CharArrayAttribute) getAttribute(CKA_LABEL);
  }

}
