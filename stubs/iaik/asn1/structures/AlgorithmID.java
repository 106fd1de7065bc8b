// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * An AlgorithmIdentifier: an OID and optional parameters.
 */
public class AlgorithmID implements Cloneable {

  /** PKCS#3 Diffie-Hellman key agreement, without parameters. */
  public static final AlgorithmID dhKeyAgreement = new AlgorithmID(new ObjectID(PKCSObjectIdentifiers.dhKeyAgreement.getId()));

  /** DSA, without parameters. */
  public static final AlgorithmID dsa = new AlgorithmID(new ObjectID(X9ObjectIdentifiers.id_dsa.getId()));

  /** RSA encryption, with NULL parameters. */
  public static final AlgorithmID rsaEncryption = withNull(PKCSObjectIdentifiers.rsaEncryption.getId());

  /** MD2, with NULL parameters. */
  public static final AlgorithmID md2 = withNull(PKCSObjectIdentifiers.md2.getId());

  /** MD5, with NULL parameters. */
  public static final AlgorithmID md5 = withNull(PKCSObjectIdentifiers.md5.getId());

  /** SHA-1, with NULL parameters. */
  public static final AlgorithmID sha1 = withNull(OIWObjectIdentifiers.idSHA1.getId());

  /** RIPEMD-128, with NULL parameters. */
  public static final AlgorithmID ripeMd128 = withNull(TeleTrusTObjectIdentifiers.ripemd128.getId());

  /** RIPEMD-160, with NULL parameters. */
  public static final AlgorithmID ripeMd160 = withNull(TeleTrusTObjectIdentifiers.ripemd160.getId());

  /** The algorithm OID. */
  protected ObjectID algorithm_;

  /** The parameters, or null if absent. */
  protected ASN1Object parameter_;

  /** Parses an AlgorithmIdentifier SEQUENCE. */
  public AlgorithmID(ASN1Object algorithmIdentifier) throws CodingException {
    try {
      AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(DerCoder.encode(algorithmIdentifier));
      algorithm_ = new ObjectID(id.getAlgorithm().getId());
      if (id.getParameters() != null) {
        parameter_ = DerCoder.decode(id.getParameters().toASN1Primitive().getEncoded(ASN1Encoding.DER));
      }
    } catch (IOException | IllegalArgumentException ex) {
      throw new CodingException(ex.toString());
    }
  }

  /** Creates an identifier without parameters. */
  public AlgorithmID(ObjectID algorithm) {
    algorithm_ = algorithm;
  }

  /** Creates an identifier with NULL parameters. */
  private static AlgorithmID withNull(String oid) {
    AlgorithmID id = new AlgorithmID(new ObjectID(oid));
    try {
      id.parameter_ = DerCoder.decode(DERNull.INSTANCE.getEncoded());
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
    return id;
  }

  /** Returns a copy whose parameters can be set independently. */
  public Object clone() {
    AlgorithmID id = new AlgorithmID(algorithm_);
    id.parameter_ = parameter_;
    return id;
  }

  /** Returns the parameters, or null if absent. */
  public ASN1Object getParameter() {
    return parameter_;
  }

  /** Sets the parameters. */
  public void setParameter(ASN1Object parameter) {
    parameter_ = parameter;
  }

  /** Returns SEQUENCE { algorithm, parameters }. */
  public ASN1Object toASN1Object() {
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(algorithm_);
    if (parameter_ != null) {
      sequence.addComponent(parameter_);
    }
    return sequence;
  }
}
