// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

/**
 * An X.501 attribute, backed by BouncyCastle.
 */
public class Attribute {

  /** The backing attribute. */
  protected org.bouncycastle.asn1.x509.Attribute attribute_;

  /** Wraps the given attribute. */
  public Attribute(org.bouncycastle.asn1.x509.Attribute attribute) {
    attribute_ = attribute;
  }

  /** Returns the attribute type. */
  public ObjectID getType() {
    return new ObjectID(attribute_.getAttrType().getId());
  }
}
