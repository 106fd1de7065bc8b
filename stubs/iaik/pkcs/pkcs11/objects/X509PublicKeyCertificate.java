// Replaces the absent PKCS#11 wrapper API for this project: an X.509 public key certificate object.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An X.509 public key certificate.
 */
public class X509PublicKeyCertificate extends Certificate {

  /** Creates a template with CKA_CLASS and CKA_CERTIFICATE_TYPE present. */
  public X509PublicKeyCertificate() {
    super(CKC_X_509, new long[] { CKA_ID, CKA_SUBJECT, CKA_ISSUER, CKA_SERIAL_NUMBER, CKA_VALUE });
  }

  /** CKA_ID. */
  public ByteArrayAttribute getId() {
    return (ByteArrayAttribute) getAttribute(CKA_ID);
  }

  /** CKA_SUBJECT, the DER subject name. */
  public ByteArrayAttribute getSubject() {
    return (ByteArrayAttribute) getAttribute(CKA_SUBJECT);
  }

  /** CKA_ISSUER, the DER issuer name. */
  public ByteArrayAttribute getIssuer() {
    return (ByteArrayAttribute) getAttribute(CKA_ISSUER);
  }

  /** CKA_SERIAL_NUMBER. */
  public ByteArrayAttribute getSerialNumber() {
    return (ByteArrayAttribute) getAttribute(CKA_SERIAL_NUMBER);
  }

  /** CKA_VALUE, the DER certificate. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
