// Replaces the absent ASN.1/X.509 library for this project.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.x509.Extension;

/**
 * The SubjectKeyIdentifier extension.
 */
public class SubjectKeyIdentifier {

  /** The extension OID, 2.5.29.14. */
  public static final ObjectID oid = new ObjectID(Extension.subjectKeyIdentifier.getId());

  /** The parsed extension value. */
  protected org.bouncycastle.asn1.x509.SubjectKeyIdentifier value_;

  /** Parses the DER extension value. */
  public SubjectKeyIdentifier(byte[] value) {
    value_ = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(value);
  }

  /** Returns the key identifier. */
  public byte[] get() {
    return value_.getKeyIdentifier();
  }
}
