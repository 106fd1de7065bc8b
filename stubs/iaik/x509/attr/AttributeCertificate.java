// Replaces the absent ASN.1/X.509 library for this project.
package iaik.x509.attr;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * An X.509 attribute certificate, backed by BouncyCastle.
 */
public class AttributeCertificate extends Certificate {

  /** The parsed certificate. */
  protected X509AttributeCertificateHolder cert_;

  /** Parses a DER attribute certificate. */
  public AttributeCertificate(byte[] der) throws CertificateException {
    super("X.509");
    try {
      cert_ = new X509AttributeCertificateHolder(der);
    } catch (IOException ex) {
      throw new CertificateException(ex);
    }
  }

  /** Returns the serial number. */
  public BigInteger getSerialNumber() {
    return cert_.getSerialNumber();
  }

  /** Returns the holder, for DER encoding. */
  public ASN1 getHolder() throws IOException, CodingException {
    return new ASN1(cert_.toASN1Structure().getAcinfo().getHolder().getEncoded(ASN1Encoding.DER));
  }

  /** Returns the issuer, for DER encoding. */
  public ASN1 getIssuer() throws IOException, CodingException {
    return new ASN1(cert_.toASN1Structure().getAcinfo().getIssuer().getEncoded(ASN1Encoding.DER));
  }

  /** Returns the attributes, as Attribute elements. */
  public Enumeration getAttributes() {
    org.bouncycastle.asn1.x509.Attribute[] attributes = cert_.getAttributes();
    Vector result = new Vector();
    for (int i = 0; i < attributes.length; i++) {
      result.addElement(new Attribute(attributes[i]));
    }
    return result.elements();
  }

  /** Returns the DER encoding. */
  public byte[] getEncoded() throws CertificateEncodingException {
    try {
      return cert_.getEncoded();
    } catch (IOException ex) {
      throw new CertificateEncodingException(ex.toString());
    }
  }

  /** Verifies the signature with the given key. */
  public void verify(PublicKey key) throws SignatureException {
    verify(key, (String) null);
  }

  /** Verifies the signature with the given key and, if not null, provider. */
  public void verify(PublicKey key, String sigProvider) throws SignatureException {
    JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
    if (sigProvider != null) {
      builder.setProvider(sigProvider);
    }
    try {
      if (!cert_.isSignatureValid(builder.build(key))) {
        throw new SignatureException("Invalid attribute certificate signature.");
      }
    } catch (CertException | OperatorCreationException ex) {
      throw new SignatureException(ex.toString());
    }
  }

  /** Returns a description. */
  public String toString() {
    return "Attribute certificate " + getSerialNumber();
  }

  /** Returns null: attribute certificates hold no public key. */
  public PublicKey getPublicKey() {
    return null;
  }
}
