// Replaces the absent PKCS#11 wrapper API for this project: the root of PKCS#11 objects and templates.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A PKCS#11 object or template: a table of all attributes its class knows, keyed by CKA_ type.
 */
public abstract class Object implements Cloneable {

  /**
   * The CKO_ object class codes.
   */
  public static interface ObjectClass {
    /** CKO_CERTIFICATE. */
    public static final Long CERTIFICATE = Long.valueOf(CKO_CERTIFICATE);
    /** CKO_PUBLIC_KEY. */
    public static final Long PUBLIC_KEY = Long.valueOf(CKO_PUBLIC_KEY);
    /** CKO_PRIVATE_KEY. */
    public static final Long PRIVATE_KEY = Long.valueOf(CKO_PRIVATE_KEY);
    /** CKO_SECRET_KEY. */
    public static final Long SECRET_KEY = Long.valueOf(CKO_SECRET_KEY);
  }

  /** Readable names of the CKO_ codes, indexed by code. */
  private static final String[] CLASS_NAMES = { "Data", "Certificate", "Public Key", "Private Key",
      "Secret Key", "Hardware Feature", "Domain Parameters", "Mechanism" };

  /** Maps the Long CKA_ type to the Attribute. */
  protected Hashtable attributeTable_ = new Hashtable();
  /** The token object handle, -1 for a template. */
  protected long objectHandle_ = -1;

  /** Creates an object whose attributes are all absent. */
  protected Object() {
    putAttribute(new LongAttribute(Attribute.CLASS));
  }

  /** Returns a readable name of a CKO_ object class code. */
  public static String getObjectClassName(Long objectClass) {
    long code = objectClass.longValue();
    return (code >= 0 && code < CLASS_NAMES.length) ? CLASS_NAMES[(int) code] : "Vendor Defined";
  }

  /** Puts the attribute into the table, replacing one of the same type. */
  protected void putAttribute(Attribute attribute) {
    attributeTable_.put(attribute.type_, attribute);
  }

  /** Puts new absent byte array attributes of the given types into the table. */
  protected void putByteArrayAttributes(long[] types) {
    for (int i = 0; i < types.length; i++) {
      putAttribute(new ByteArrayAttribute(types[i]));
    }
  }

  /** Puts new absent boolean attributes of the given types into the table. */
  protected void putBooleanAttributes(long[] types) {
    for (int i = 0; i < types.length; i++) {
      putAttribute(new BooleanAttribute(types[i]));
    }
  }

  /** Returns the attribute of the given CKA_ type, or null if this class lacks it. */
  protected Attribute getAttribute(long type) {
    return (Attribute) attributeTable_.get(Long.valueOf(type));
  }

  /** Returns the table from the Long CKA_ type to the Attribute. */
  public Hashtable getAttributeTable() {
    return attributeTable_;
  }

  /** CKA_CLASS, the CKO_ object class. */
  public LongAttribute getObjectClass() {
    return (LongAttribute) getAttribute(CKA_CLASS);
  }

  /** Returns the token object handle, -1 for a template. */
  public long getObjectHandle() {
    return objectHandle_;
  }

  /** Sets the token object handle. */
  public void setObjectHandle(long objectHandle) {
    objectHandle_ = objectHandle;
  }

  /** Returns a deep copy: the attributes are copied too. */
  public java.lang.Object clone() {
    Object clone;
    try {
      clone = (Object) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
    clone.attributeTable_ = new Hashtable();
    for (Enumeration e = attributeTable_.elements(); e.hasMoreElements();) {
      clone.putAttribute((Attribute) ((Attribute) e.nextElement()).clone());
    }
    return clone;
  }

  /** True for the same token object (same handle); templates without handle only equal themselves. */
  public boolean equals(java.lang.Object other) {
    // Equality goes by handle only here, unlike IAIK's Object, which compares attribute values.
    return this == other || (objectHandle_ != -1 && other instanceof Object
        && ((Object) other).objectHandle_ == objectHandle_);
  }

  /** Derived from the handle, or the identity for a template. */
  public int hashCode() {
    return (objectHandle_ != -1) ? Long.hashCode(objectHandle_) : System.identityHashCode(this);
  }

  /** The class name, the handle and the present attributes. */
  public String toString() {
    StringBuffer buf = new StringBuffer(getClass().getSimpleName());
    buf.append(" (handle ").append(objectHandle_).append(')');
    for (Iterator i = new TreeMap(attributeTable_).entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      Attribute attribute = (Attribute) entry.getValue();
      if (attribute.isPresent()) {
        buf.append("\n  CKA 0x").append(Long.toHexString(((Long) entry.getKey()).longValue()));
        buf.append(": ").append(attribute);
      }
    }
    return buf.toString();
  }

}
