// Replaces the absent PKCS#11 wrapper API for this project: a byte array attribute.
package iaik.pkcs.pkcs11.objects;

/**
 * An attribute holding a byte array value.
 */
public class ByteArrayAttribute extends Attribute {

  /** Creates an absent attribute of the given CKA_ type. */
  public ByteArrayAttribute(Long type) {
    super(type);
  }

  /** Returns the value, or null if none is set. */
  public byte[] getByteArrayValue() {
    return (byte[]) value_;
  }

  /** Sets the value and marks the attribute present. */
  public void setByteArrayValue(byte[] value) {
    setValue(value);
  }

}
