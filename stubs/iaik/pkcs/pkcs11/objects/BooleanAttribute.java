// Replaces the absent PKCS#11 wrapper API for this project: a CK_BBOOL attribute.
package iaik.pkcs.pkcs11.objects;

/**
 * An attribute holding a CK_BBOOL value.
 */
public class BooleanAttribute extends Attribute {

  /** Creates an absent attribute of the given CKA_ type. */
  public BooleanAttribute(Long type) {
    super(type);
  }

  /** Returns the value, or null if none is set. */
  public Boolean getBooleanValue() {
    return (Boolean) value_;
  }

  /** Sets the value and marks the attribute present. */
  public void setBooleanValue(Boolean value) {
    setValue(value);
  }

}
