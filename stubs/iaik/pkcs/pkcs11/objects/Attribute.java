// Replaces the absent PKCS#11 wrapper API for this project: a PKCS#11 attribute of an object or template.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An attribute with its CKA_ type. Only present attributes go into templates.
 */
public abstract class Attribute implements Cloneable {

  /** CKA_CLASS. */
  public static final Long CLASS = Long.valueOf(CKA_CLASS);
  /** CKA_TOKEN. */
  public static final Long TOKEN = Long.valueOf(CKA_TOKEN);
  /** CKA_LABEL. */
  public static final Long LABEL = Long.valueOf(CKA_LABEL);
  /** CKA_KEY_TYPE. */
  public static final Long KEY_TYPE = Long.valueOf(CKA_KEY_TYPE);
  /** CKA_ID. */
  public static final Long ID = Long.valueOf(CKA_ID);
  /** CKA_VALUE. */
  public static final Long VALUE = Long.valueOf(CKA_VALUE);
  /** CKA_VALUE_LEN. */
  public static final Long VALUE_LEN = Long.valueOf(CKA_VALUE_LEN);

  /** The CKA_ type code. */
  protected Long type_;
  /** The value: Boolean, Long, byte[] or char[]. */
  protected java.lang.Object value_;
  /** True if the attribute has a value. */
  protected boolean present_;
  /** True if the token refused to reveal the value. */
  protected boolean sensitive_;

  /** Creates an absent attribute of the given CKA_ type. */
  protected Attribute(Long type) {
    type_ = type;
  }

  /** Sets the value and marks the attribute present. */
  protected void setValue(java.lang.Object value) {
    value_ = value;
    present_ = true;
  }

  /** True if the attribute has a value (set, or read from the token). */
  public boolean isPresent() {
    return present_;
  }

  /** Marks the attribute present or absent; absent ones are left out of templates. */
  public void setPresent(boolean present) {
    present_ = present;
  }

  /** True if the token marks the value sensitive, so it could not be read. */
  public boolean isSensitive() {
    return sensitive_;
  }

  /** Marks the value as sensitive (unreadable). */
  public void setSensitive(boolean sensitive) {
    sensitive_ = sensitive;
  }

  /** Returns a copy of this attribute. */
  public java.lang.Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  /** The value as text: hex for byte arrays. */
  public String toString() {
    if (!present_ || sensitive_) {
      return present_ ? "<sensitive>" : "<not present>";
    }
    if (value_ instanceof byte[]) {
      return java.util.HexFormat.of().formatHex((byte[]) value_);
    }
    return (value_ instanceof char[]) ? new String((char[]) value_) : String.valueOf(value_);
  }

}
