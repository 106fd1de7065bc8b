// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

/**
 * Holds one top-level ASN.1 value.
 */
public class ASN1 {

  /** The top-level value. */
  protected ASN1Object object_;

  /** Parses the given DER encoding. */
  public ASN1(byte[] der) throws CodingException {
    object_ = DerCoder.decode(der);
  }

  /** Wraps the given value for encoding. */
  public ASN1(ASN1Object obj) {
    object_ = obj;
  }

  /** Returns the top-level value. */
  public ASN1Object toASN1Object() {
    return object_;
  }

  /** Returns a component of the top-level value. */
  public ASN1Object getComponentAt(int index) throws CodingException {
    return object_.getComponentAt(index);
  }

  /** Returns the number of components of the top-level value. */
  public int countComponents() {
    return object_.countComponents();
  }

  /** Returns the DER encoding. */
  public byte[] toByteArray() throws CodingException {
    return DerCoder.encode(object_);
  }
}
