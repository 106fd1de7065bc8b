// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * An ASN.1 OBJECT IDENTIFIER; toString() gives the dotted form.
 */
public class ObjectID extends ASN1Object {

  /** The commonName attribute type, 2.5.4.3. */
  public static final ObjectID commonName = new ObjectID(BCStyle.CN.getId());

  /** Creates an OID from its dotted form. */
  public ObjectID(String dottedOid) {
    value_ = new ASN1ObjectIdentifier(dottedOid);
  }
}
