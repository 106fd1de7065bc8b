package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;
import java.security.spec.ECParameterSpec;

/**
 * This class provides useful methods to work with signatures.
 *
 */
public abstract class SignatureUtil {

  /**
   * The constructor. Declare it protected.
   */
  protected SignatureUtil() {
  }

  /**
   * Converts the ASN.1 representation of a signature into the plain one.
   * 
   * @param asn1 the ASN.1 signature.
   * @param key the DSA or EC public key, whose q or curve order gives the width of r and s.
   * @return the plain signature.
   * @throws SignatureException on invalid ASN.1.
   */
  public static byte[] ASN1toRS(byte[] asn1, IAIKPKCS11PublicKey key) throws SignatureException {
    // Every failure, including a non-INTEGER component failing the BigInteger cast, is reported as
    // a SignatureException.
    try {
      ASN1 encoded = new ASN1(asn1);
      if (!encoded.toASN1Object().isA(ASN.SEQUENCE)) {
        throw new SignatureException("Error decoding r and s. The ASN.1 object is no SEQUENCE.");
      } else if (encoded.countComponents() != 2) {
        throw new SignatureException("Error decoding r and s. The number of components is not 2.");  
      }

      // Components are read from the decoded ASN1 wrapper after it has been checked to be a
      // two-element SEQUENCE.
      ASN1Object rObj = encoded.getComponentAt(0);
      ASN1Object sObj = encoded.getComponentAt(1);

      BigInteger r = (BigInteger)rObj.getValue();
      BigInteger s = (BigInteger)sObj.getValue();

      BigInteger order;
      if (key instanceof DSAKey) {
        order = ((DSAKey) key).getParams().getQ();
      } else {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(((ECDSAPublicKey) key.getKeyObject()).getEcdsaParams().getByteArrayValue());
        order = params.getParameterSpec(ECParameterSpec.class).getOrder();
      }
      int width = (order.bitLength() + 7) / 8;
      byte[] rBytes = Util.unsignedBigIntergerToByteArray(r);
      byte[] sBytes = Util.unsignedBigIntergerToByteArray(s);
      byte[] combined = new byte[2 * width];

      System.arraycopy(rBytes, 0, combined, width - rBytes.length, rBytes.length);
      System.arraycopy(sBytes, 0, combined, 2 * width - sBytes.length, sBytes.length);

      return combined;
    } catch (Exception ex) {
      throw new SignatureException("Error decoding r and s: " + ex.toString());
    }
  }

  /**
   * Convert the plain representation of a signature into its ASN.1 one.
   * 
   * @param rs the plain signature.
   * @return the ASN.1 one.
   * @throws SignatureException on invalid signature.
   */
  public static byte[] RStoASN1(byte[] rs) throws SignatureException  {
    // Expects r and s to be of equal length and concatenated. For an odd-length input such as 65
    // bytes, each half is 32 bytes and the last byte is ignored.
    int byteLength = rs.length / 2;
    byte[] r = new byte[byteLength];
    byte[] s = new byte[byteLength];

    System.arraycopy(rs, 0, r, 0, byteLength);
    System.arraycopy(rs, byteLength, s, 0, byteLength);

    // Signum 1 reads each half as a non-negative big-endian value, so a leading bit of 1 does not
    // make it negative.
    BigInteger rInteger = new BigInteger(1, r);
    BigInteger sInteger = new BigInteger(1, s);

    ConstructedType sequence = new SEQUENCE();
    sequence.addComponent(new INTEGER(rInteger));
    sequence.addComponent(new INTEGER(sInteger));

    try {
      return new ASN1(sequence).toByteArray();
    } catch (CodingException ex) {
      throw new SignatureException("Error encoding r and s: " + ex.toString());
    }
  }
  
}
