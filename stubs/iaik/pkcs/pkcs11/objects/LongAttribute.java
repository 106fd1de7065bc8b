// Replaces the absent PKCS#11 wrapper API for this project: a CK_ULONG attribute.
package iaik.pkcs.pkcs11.objects;

/**
 * An attribute holding a CK_ULONG value.
 */
public class LongAttribute extends Attribute {

  /** Creates an absent attribute of the given CKA_ type. */
  public LongAttribute(Long type) {
    super(type);
  }

  /** Returns the value, or null if none is set. */
  public Long getLongValue() {
    return (Long) value_;
  }

  /** Sets the value and marks the attribute present. */
  public void setLongValue(Long value) {
    setValue(value);
  }

}
