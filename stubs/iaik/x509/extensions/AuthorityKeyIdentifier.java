// Replaces the absent ASN.1/X.509 library for this project.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.x509.Extension;

/**
 * The AuthorityKeyIdentifier extension.
 */
public class AuthorityKeyIdentifier {

  /** The extension OID, 2.5.29.35. */
  public static final ObjectID oid = new ObjectID(Extension.authorityKeyIdentifier.getId());

  /** The parsed extension value. */
  protected org.bouncycastle.asn1.x509.AuthorityKeyIdentifier value_;

  /** Parses the DER extension value. */
  public AuthorityKeyIdentifier(byte[] value) {
    value_ = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value);
  }

  /** Returns the key identifier, or null if absent. */
  public byte[] getKeyIdentifier() {
    return value_.getKeyIdentifierOctets();
  }
}
