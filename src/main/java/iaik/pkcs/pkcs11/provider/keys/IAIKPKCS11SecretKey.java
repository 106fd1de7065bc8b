/*
 * Wraps a PKCS#11 secret key object as a JCA SecretKey whose encoding is the raw VALUE attribute
 * read from the wrapped token object.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import javax.crypto.SecretKey;

public class IAIKPKCS11SecretKey extends IAIKPKCS11Key implements SecretKey {

  private final static boolean DEBUG = false;

  protected IAIKPKCS11SecretKey(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.SecretKey secretKey) {
    super(tokenManager, secretKey);
  }


  public static IAIKPKCS11SecretKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.SecretKey secretKey) {
    return new IAIKPKCS11SecretKey(tokenManager, secretKey);
  }


  public byte[] getEncoded() {
    byte[] value;
    // Every failure in this block, including the absent and sensitive cases thrown below, is
    // caught, so callers get null instead of an exception when the key bytes cannot be read.
    try {
      ByteArrayAttribute v = (ByteArrayAttribute) keyObject_
          .getAttributeTable().get(Attribute.VALUE);
      if ((v != null) && (v.isPresent())) {
        if (v.isSensitive()) {
          throw new UnsupportedOperationException("Value is sensitive.");
        }
        value = v.getByteArrayValue();
      } else {
        throw new UnsupportedOperationException("Value not present.");
      }
    } catch (Exception ex) {
      return null;
    }
    return value;
  }


  public String getFormat() {
    return "RAW";
  }

}
