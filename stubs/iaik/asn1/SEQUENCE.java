// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * An ASN.1 SEQUENCE.
 */
public class SEQUENCE extends ConstructedType {

  /** Creates an empty sequence. */
  public SEQUENCE() {
  }

  /** Returns the components as a BouncyCastle sequence. */
  ASN1Primitive toPrimitive() {
    ASN1EncodableVector vector = new ASN1EncodableVector();
    for (int i = 0; i < components_.size(); i++) {
      vector.add(getComponentAt(i).toPrimitive());
    }
    return new DERSequence(vector);
  }
}
