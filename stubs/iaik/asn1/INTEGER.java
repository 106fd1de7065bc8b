// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * An ASN.1 INTEGER.
 */
public class INTEGER extends ASN1Object {

  /** Creates an INTEGER of the given value. */
  public INTEGER(BigInteger value) {
    value_ = new ASN1Integer(value);
  }

  /** Creates an INTEGER of the given value. */
  public INTEGER(int value) {
    value_ = new ASN1Integer(value);
  }

  /** Returns the value as a BigInteger. */
  public Object getValue() {
    return ((ASN1Integer) value_).getValue();
  }
}
