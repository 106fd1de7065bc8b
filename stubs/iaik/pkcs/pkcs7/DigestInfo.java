// Replaces the absent ASN.1/X.509 library for this project.
package iaik.pkcs.pkcs7;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A PKCS#1/PKCS#7 DigestInfo: a digest algorithm and a digest value.
 */
public class DigestInfo {

  /** The digest algorithm. */
  protected AlgorithmID digestAlgorithm_;

  /** The digest value. */
  protected byte[] digest_;

  /** Creates a DigestInfo for the given algorithm and digest. */
  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    digestAlgorithm_ = digestAlgorithm;
    digest_ = digest;
  }

  /** Returns the DER encoding. */
  public byte[] toByteArray() {
    try {
      AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(DerCoder.encode(digestAlgorithm_.toASN1Object()));
      return new org.bouncycastle.asn1.x509.DigestInfo(algorithm, digest_).getEncoded(ASN1Encoding.DER);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
}
