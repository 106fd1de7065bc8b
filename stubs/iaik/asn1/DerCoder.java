// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * DER encoder and decoder, backed by BouncyCastle.
 */
public class DerCoder {

  /** Returns the DER encoding of the given value. */
  public static byte[] encode(ASN1Object obj) throws CodingException {
    try {
      return obj.toPrimitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new CodingException(ex.toString());
    }
  }

  /** Parses the given encoding into the matching ASN1Object subclass. */
  public static ASN1Object decode(byte[] der) throws CodingException {
    try {
      ASN1Primitive value = ASN1Primitive.fromByteArray(der);
      if (value == null) {
        throw new IOException("no ASN.1 value");
      }
      return toASN1Object(value);
    } catch (IOException | RuntimeException ex) {
      throw new CodingException(ex.toString());
    }
  }

  /** Wraps a BouncyCastle value in the matching ASN1Object subclass. */
  private static ASN1Object toASN1Object(ASN1Primitive value) {
    if (value instanceof ASN1Sequence) {
      SEQUENCE sequence = new SEQUENCE();
      for (int i = 0; i < ((ASN1Sequence) value).size(); i++) {
        sequence.addComponent(toASN1Object(((ASN1Sequence) value).getObjectAt(i).toASN1Primitive()));
      }
      return sequence;
    }
    // placeholder contents, replaced by the decoded value below
    ASN1Object obj = (value instanceof ASN1Integer) ? new INTEGER(0)
        : (value instanceof ASN1OctetString) ? new OCTET_STRING(new byte[0])
        : (value instanceof ASN1BitString) ? new BIT_STRING(new byte[0])
        : (value instanceof ASN1ObjectIdentifier) ? new ObjectID("0.0")
        : new ASN1Object() { };
    obj.value_ = value;
    return obj;
  }
}
