// Replaces the absent ASN.1/X.509 library for this project.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.x509.Extension;

/**
 * The BasicConstraints extension.
 */
public class BasicConstraints {

  /** The extension OID, 2.5.29.19. */
  public static final ObjectID oid = new ObjectID(Extension.basicConstraints.getId());

  /** The parsed extension value. */
  protected org.bouncycastle.asn1.x509.BasicConstraints value_;

  /** Parses the DER extension value. */
  public BasicConstraints(byte[] value) {
    value_ = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value);
  }

  /** Returns the cA flag. */
  public boolean ca() {
    return value_.isCA();
  }
}
