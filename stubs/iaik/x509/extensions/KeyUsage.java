// Replaces the absent ASN.1/X.509 library for this project.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.x509.Extension;

/**
 * The KeyUsage extension.
 */
public class KeyUsage {

  /** The extension OID, 2.5.29.15. */
  public static final ObjectID oid = new ObjectID(Extension.keyUsage.getId());

  /** The digitalSignature bit. */
  public static final int digitalSignature = org.bouncycastle.asn1.x509.KeyUsage.digitalSignature;

  /** The nonRepudiation bit. */
  public static final int nonRepudiation = org.bouncycastle.asn1.x509.KeyUsage.nonRepudiation;

  /** The keyEncipherment bit. */
  public static final int keyEncipherment = org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment;

  /** The dataEncipherment bit. */
  public static final int dataEncipherment = org.bouncycastle.asn1.x509.KeyUsage.dataEncipherment;

  /** The keyAgreement bit. */
  public static final int keyAgreement = org.bouncycastle.asn1.x509.KeyUsage.keyAgreement;

  /** The keyCertSign bit. */
  public static final int keyCertSign = org.bouncycastle.asn1.x509.KeyUsage.keyCertSign;

  /** The cRLSign bit. */
  public static final int cRLSign = org.bouncycastle.asn1.x509.KeyUsage.cRLSign;

  /** The usage bits, as masks of the constants above. */
  protected int usage_;

  /** Parses the DER extension value. */
  public KeyUsage(byte[] value) {
    usage_ = ASN1BitString.getInstance(value).intValue();
  }

  /** Returns the usage bits. */
  public int get() {
    return usage_;
  }
}
