// Replaces the absent PKCS#11 wrapper API for this project: a PKCS#11 certificate.
package iaik.pkcs.pkcs11.objects;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A certificate of any type.
 */
public class Certificate extends Storage {

  /** Creates a template for all certificates: only CKA_CLASS is present. */
  public Certificate() {
    getObjectClass().setLongValue(ObjectClass.CERTIFICATE);
    putAttribute(new LongAttribute(CKA_CERTIFICATE_TYPE));
  }

  /** Creates a template of the given CKC_ type with absent byte array attributes of the given types. */
  protected Certificate(long certificateType, long[] types) {
    this();
    ((LongAttribute) getAttribute(CKA_CERTIFICATE_TYPE)).setLongValue(Long.valueOf(certificateType));
    putByteArrayAttributes(types);
  }

}
