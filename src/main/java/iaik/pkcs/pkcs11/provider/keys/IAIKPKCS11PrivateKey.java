/*
 * Wraps a PKCS#11 private key object as a JCA PrivateKey and picks the wrapper class from the
 * token object's type. create sends RSA, DSA and DH objects to their own subclasses and wraps any
 * other private key in this class itself. getEncoded asks the factory from getKeyFactory for a
 * PKCS#8 spec. That factory is built on first use and kept in keyFactory_, and subclasses supply
 * it by overriding getKeyFactory.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements PrivateKey {

  private static final boolean DEBUG = false;
	
  /**
   * Null until the first getEncoded, and it stays null when getKeyFactory returns null.
   */
  protected KeyFactory keyFactory_;
	
  protected IAIKPKCS11PrivateKey(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PrivateKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
    IAIKPKCS11PrivateKey result;
    if (keyObject instanceof RSAPrivateKey) {
      result = IAIKPKCS11RsaPrivateKey.create(tokenManager, (RSAPrivateKey) keyObject);
    } else if (keyObject instanceof DSAPrivateKey) {
      result = IAIKPKCS11DsaPrivateKey.create(tokenManager, (DSAPrivateKey) keyObject);
    } else if (keyObject instanceof DHPrivateKey) {
      result = IAIKPKCS11DhPrivateKey.create(tokenManager, (DHPrivateKey) keyObject);
    } else {
      result = new IAIKPKCS11PrivateKey(tokenManager, keyObject);
    }
    return result;
  }

  public byte[] getEncoded() {
    // We will query the key factory for the pkcs#8 encoding.
    // If we do not have a key factory, we return null.
    if (keyFactory_ == null) {
      // Double check under the lock, so that concurrent first calls build the factory only once.
      synchronized (this) {
        if (keyFactory_ == null) {
          keyFactory_ = getKeyFactory();
        }
      }
    }

    if (keyFactory_ != null) {
      try {
        PKCS8EncodedKeySpec pks8_spec = (PKCS8EncodedKeySpec) keyFactory_.getKeySpec(this,
            PKCS8EncodedKeySpec.class);
        return pks8_spec.getEncoded();
      } catch (Exception ex) {
        ex.printStackTrace(IAIKPkcs11.errorStream_);
      }
    }

    return null;
  }

  public String getFormat() {
    return "PKCS#8";
  }

  /**
   * Returns null here, so getEncoded on a key wrapped directly by this class returns null.
   */
  protected KeyFactory getKeyFactory() {
    return null;
  }

}
