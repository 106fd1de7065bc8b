// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERBitString;

/**
 * An ASN.1 BIT STRING.
 */
public class BIT_STRING extends ASN1Object {

  /** Creates a BIT STRING of the given whole bytes. */
  public BIT_STRING(byte[] content) {
    value_ = new DERBitString(content);
  }

  /** Returns the content bytes, without the unused-bits octet, as a byte[]. */
  public Object getValue() {
    return ((ASN1BitString) value_).getBytes();
  }
}
