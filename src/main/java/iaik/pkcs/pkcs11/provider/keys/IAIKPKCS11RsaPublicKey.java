/*
 * Exposes an RSA public key object held on a PKCS#11 token as a standard RSAPublicKey. Each getter
 * reads the modulus or public exponent from the wrapped token object on every call, and refuses
 * attributes that are absent or marked sensitive. The key factory it hands out is bound to the
 * provider of this key's token manager.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;

public class IAIKPKCS11RsaPublicKey extends IAIKPKCS11PublicKey
    implements RSAPublicKey {

  private final static boolean DEBUG = false;


  public IAIKPKCS11RsaPublicKey(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey) {
    super(tokenManager, rsaPublicKey);
  }


  public static IAIKPKCS11RsaPublicKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey) {
    return new IAIKPKCS11RsaPublicKey(tokenManager, rsaPublicKey);
  }


  public String getAlgorithm() {
    return "RSA";
  }


  protected KeyFactory getKeyFactory() {
    // Builds a fresh adapter on each call, pairing an RsaKeyFactory with the token manager's
    // provider under the name returned by getAlgorithm.
    return new KeyFactoryAdapter(new RsaKeyFactory(),
        tokenManager_.getProvider(), getAlgorithm());
  }


  public BigInteger getModulus() {
    iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey =
        (iaik.pkcs.pkcs11.objects.RSAPublicKey) keyObject_;
    ByteArrayAttribute m = rsaPublicKey.getModulus();
    if (!m.isPresent()) {
      throw new UnsupportedOperationException("Modulus not present.");
    }
    if (m.isSensitive()) {
      throw new UnsupportedOperationException("Modulus value is sensitive.");
    }
    // The signum of 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte of
    // 0x80 still gives a positive modulus.
    return new BigInteger(1, m.getByteArrayValue());
  }


  public BigInteger getPublicExponent() {
    iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey =
        (iaik.pkcs.pkcs11.objects.RSAPublicKey) keyObject_;
    ByteArrayAttribute exponent = rsaPublicKey.getPublicExponent();
    if (!exponent.isPresent()) {
      throw new UnsupportedOperationException("Public Exponent not present.");
    }
    if (exponent.isSensitive()) {
      throw new UnsupportedOperationException("Public "
          + "Exponent value is sensitive.");
    }
    // Same unsigned reading as the modulus, e.g. the bytes 01 00 01 give 65537.
    return new BigInteger(1, exponent.getByteArrayValue());
  }

}
