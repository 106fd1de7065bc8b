// Replaces the absent ASN.1/X.509 library for this project.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;

/**
 * An X.509 certificate delegating to one parsed by the JDK.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  /** The JDK certificate. */
  protected java.security.cert.X509Certificate cert_;

  /** Parses a DER certificate. */
  public X509Certificate(byte[] der) throws CertificateException {
    this(new ByteArrayInputStream(der));
  }

  /** Parses one certificate from the stream. */
  public X509Certificate(InputStream in) throws CertificateException {
    cert_ = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
  }

  /** Returns the extension of the given type, or null if absent or of another type. */
  public Object getExtension(ObjectID oid) throws X509ExtensionInitException {
    String id = oid.toString();
    byte[] value = cert_.getExtensionValue(id);
    if (value == null) {
      return null;
    }
    try {
      value = ASN1OctetString.getInstance(value).getOctets();
      // Only these four extension types are built here, and any other extension present gives
      // null. IAIK instead returns a generic extension object for types it has no class for.
      return id.equals(AuthorityKeyIdentifier.oid.toString()) ? new AuthorityKeyIdentifier(value)
          : id.equals(SubjectKeyIdentifier.oid.toString()) ? new SubjectKeyIdentifier(value)
          : id.equals(BasicConstraints.oid.toString()) ? new BasicConstraints(value)
          : id.equals(KeyUsage.oid.toString()) ? new KeyUsage(value) : null;
    } catch (IllegalArgumentException ex) {
      throw new X509ExtensionInitException(ex.toString());
    }
  }

  /** Returns the digest of the encoding with the given algorithm. */
  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException, CertificateEncodingException {
    return MessageDigest.getInstance(digestAlgorithm).digest(getEncoded());
  }

  /** Returns the subject as a Name. */
  public Name getSubjectDN() {
    return new Name(cert_.getSubjectX500Principal());
  }

  /** Returns the issuer as a Name. */
  public Name getIssuerDN() {
    return new Name(cert_.getIssuerX500Principal());
  }

  /** Checks that the certificate is valid now. */
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert_.checkValidity();
  }

  /** Checks that the certificate is valid at the date. */
  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert_.checkValidity(date);
  }

  /** Returns the version. */
  public int getVersion() {
    return cert_.getVersion();
  }

  /** Returns the serial number. */
  public BigInteger getSerialNumber() {
    return cert_.getSerialNumber();
  }

  /** Returns the start of the validity period. */
  public Date getNotBefore() {
    return cert_.getNotBefore();
  }

  /** Returns the end of the validity period. */
  public Date getNotAfter() {
    return cert_.getNotAfter();
  }

  /** Returns the DER TBSCertificate. */
  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert_.getTBSCertificate();
  }

  /** Returns the signature value. */
  public byte[] getSignature() {
    return cert_.getSignature();
  }

  /** Returns the signature algorithm name. */
  public String getSigAlgName() {
    return cert_.getSigAlgName();
  }

  /** Returns the signature algorithm OID. */
  public String getSigAlgOID() {
    return cert_.getSigAlgOID();
  }

  /** Returns the DER signature algorithm parameters. */
  public byte[] getSigAlgParams() {
    return cert_.getSigAlgParams();
  }

  /** Returns the issuer unique ID. */
  public boolean[] getIssuerUniqueID() {
    return cert_.getIssuerUniqueID();
  }

  /** Returns the subject unique ID. */
  public boolean[] getSubjectUniqueID() {
    return cert_.getSubjectUniqueID();
  }

  /** Returns the key usage bits. */
  public boolean[] getKeyUsage() {
    return cert_.getKeyUsage();
  }

  /** Returns the path length constraint, or -1 if not a CA. */
  public int getBasicConstraints() {
    return cert_.getBasicConstraints();
  }

  /** Tells whether an unsupported critical extension is present. */
  public boolean hasUnsupportedCriticalExtension() {
    return cert_.hasUnsupportedCriticalExtension();
  }

  /** Returns the OIDs of the critical extensions. */
  public Set getCriticalExtensionOIDs() {
    return cert_.getCriticalExtensionOIDs();
  }

  /** Returns the OIDs of the non-critical extensions. */
  public Set getNonCriticalExtensionOIDs() {
    return cert_.getNonCriticalExtensionOIDs();
  }

  /** Returns the DER OCTET STRING of the extension value. */
  public byte[] getExtensionValue(String oid) {
    return cert_.getExtensionValue(oid);
  }

  /** Returns the DER encoding. */
  public byte[] getEncoded() throws CertificateEncodingException {
    return cert_.getEncoded();
  }

  /** Verifies the signature with the given key. */
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    cert_.verify(key);
  }

  /** Verifies the signature with the given key and provider. */
  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert_.verify(key, sigProvider);
  }

  /** Returns a description. */
  public String toString() {
    return cert_.toString();
  }

  /** Returns the public key. */
  public PublicKey getPublicKey() {
    return cert_.getPublicKey();
  }
}
