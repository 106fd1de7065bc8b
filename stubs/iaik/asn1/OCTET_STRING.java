// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * An ASN.1 OCTET STRING.
 */
public class OCTET_STRING extends ASN1Object {

  /** Creates an OCTET STRING of the given content. */
  public OCTET_STRING(byte[] content) {
    value_ = new DEROctetString(content);
  }

  /** Returns the content as a byte[]. */
  public Object getValue() {
    return ((ASN1OctetString) value_).getOctets();
  }
}
