// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Universal ASN.1 types, for {@link ASN1Object#isA}.
 */
public final class ASN {

  /** The NULL type. */
  public static final ASN NULL = new ASN(ASN1Null.class);

  /** The SEQUENCE type. */
  public static final ASN SEQUENCE = new ASN(ASN1Sequence.class);

  /** The OCTET STRING type. */
  public static final ASN OCTET_STRING = new ASN(ASN1OctetString.class);

  /** The BouncyCastle class of values of this type. */
  protected Class type_;

  /** Creates a type matched by the given BouncyCastle class. */
  private ASN(Class type) {
    type_ = type;
  }
}
