// Replaces the absent PKCS#11 wrapper API for this project: an X.509 attribute certificate object.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * An X.509 attribute certificate.
 */
public class X509AttributeCertificate extends Certificate {

  /** Creates a template with CKA_CLASS and CKA_CERTIFICATE_TYPE present. */
  public X509AttributeCertificate() {
    super(CKC_X_509_ATTR_CERT, new long[] { CKA_OWNER, CKA_AC_ISSUER, CKA_SERIAL_NUMBER, CKA_ATTR_TYPES,
        CKA_VALUE });
  }

  /** CKA_OWNER, the DER holder. */
  public ByteArrayAttribute getOwner() {
    return (ByteArrayAttribute) getAttribute(CKA_OWNER);
  }

  /** CKA_AC_ISSUER, the DER issuer. */
  public ByteArrayAttribute getAcIssuer() {
    return (ByteArrayAttribute) getAttribute(CKA_AC_ISSUER);
  }

  /** CKA_SERIAL_NUMBER. */
  public ByteArrayAttribute getSerialNumber() {
    return (ByteArrayAttribute) getAttribute(CKA_SERIAL_NUMBER);
  }

  /** CKA_ATTR_TYPES, the DER SEQUENCE of attribute types. */
  public ByteArrayAttribute getAttrTypes() {
    return (ByteArrayAttribute) getAttribute(CKA_ATTR_TYPES);
  }

  /** CKA_VALUE, the DER certificate. */
  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) getAttribute(CKA_VALUE);
  }

}
