// Replaces the absent PKCS#11 wrapper API for this project: a text attribute.
package iaik.pkcs.pkcs11.objects;

/**
 * An attribute holding a text value.
 */
public class CharArrayAttribute extends Attribute {

  /** Creates an absent attribute of the given CKA_ type. */
  public CharArrayAttribute(Long type) {
    super(type);
  }

  /** Returns the value, or null if none is set. */
  public char[] getCharArrayValue() {
    return (char[]) value_;
  }

  /** Sets the value and marks the attribute present. */
  public void setCharArrayValue(char[] value) {
    setValue(value);
  }

}
