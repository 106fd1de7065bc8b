/*
 * Wraps a PKCS#11 public key object as a JCA PublicKey and picks the wrapper class from the token
 * object's type. create hands RSA, DSA and DH objects to their subclasses and wraps any other
 * public key in this class. getEncoded turns the key into an X.509 spec through the factory that
 * subclasses provide in getKeyFactory. It builds that factory once on first use and keeps it in
 * keyFactory_.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements PublicKey {

  private static final boolean DEBUG = false;
    
  protected static final String ENCODING_FORMAT = "X.509";
	
  /**
   * Filled lazily by getEncoded, and it stays null while getKeyFactory returns null.
   */
  protected KeyFactory keyFactory_;

  protected IAIKPKCS11PublicKey(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11PublicKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
    IAIKPKCS11PublicKey result;
    if (keyObject instanceof RSAPublicKey) {
      result = IAIKPKCS11RsaPublicKey.create(tokenManager, (RSAPublicKey) keyObject);
    } else if (keyObject instanceof DSAPublicKey) {
      result = IAIKPKCS11DsaPublicKey.create(tokenManager, (DSAPublicKey) keyObject);
    } else if (keyObject instanceof DHPublicKey) {
      result = IAIKPKCS11DhPublicKey.create(tokenManager, (DHPublicKey) keyObject);
    } else {
      result = new IAIKPKCS11PublicKey(tokenManager, keyObject);
    }
    return result;
  }

  public byte[] getEncoded() {
    // We will query the key factory for the X.509 encoding.
    // If we do not have a key factory, we return null.
    if (keyFactory_ == null) {
      // Double check under the lock, so that concurrent first calls do not each build a factory.
      synchronized (this) {
        if (keyFactory_ == null) {
          keyFactory_ = getKeyFactory();
        }
      }
    }

    if (keyFactory_ != null) {
      try {
        X509EncodedKeySpec x509_spec = (X509EncodedKeySpec) keyFactory_.getKeySpec(this,
            X509EncodedKeySpec.class);
        return x509_spec.getEncoded();
      } catch (Exception ex) {
        // A failing conversion is printed to the provider's error stream, and the method falls
        // through to return null.
        ex.printStackTrace(IAIKPkcs11.errorStream_);
      }
    }

    return null;
  }

  public String getFormat() {
    return ENCODING_FORMAT;
  }

  /**
   * Returns null here, so a key wrapped directly by this class has no X.509 encoding and
   * getEncoded gives null.
   */
  protected KeyFactory getKeyFactory() {
    return null;
  }

}
