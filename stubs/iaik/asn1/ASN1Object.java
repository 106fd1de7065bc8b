// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An ASN.1 value, backed by a BouncyCastle primitive.
 */
public abstract class ASN1Object {

  /** The backing value; unused by constructed types. */
  protected ASN1Primitive value_;

  /** Returns the backing value; subclasses return their Java value. */
  public Object getValue() {
    return value_;
  }

  /** Tells whether this value is of the given universal type. */
  public boolean isA(ASN type) {
    return type.type_.isInstance(toPrimitive());
  }

  /** Returns the number of components; 0 for non-constructed values. */
  public int countComponents() {
    return 0;
  }

  /** Returns the component at the index; fails for non-constructed values. */
  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException("Not a constructed type: " + this);
  }

  /** Returns the BouncyCastle form of this value. */
  ASN1Primitive toPrimitive() {
    return value_;
  }

  /** Returns the text form of the backing value; the dotted form for an OID. */
  public String toString() {
    return toPrimitive().toString();
  }
}
