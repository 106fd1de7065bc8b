/*
 * Presents an RSA private key kept on a PKCS#11 token as a JCA RSAPrivateCrtKey. Each getter reads
 * one attribute of the token key object at call time, with no caching. It first checks that the
 * attribute is present and then that it is not flagged sensitive, and only then turns its bytes
 * into a BigInteger. When a check fails, the getter throws UnsupportedOperationException, never
 * returning null or zero. The inherited PKCS#8 getEncoded gets its factory from getKeyFactory,
 * which wraps an RsaKeyFactory with the token manager's provider.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * Implementing the CRT interface lets callers ask for every CRT component, but each getter
 * succeeds only when the token exposes that attribute.
 */
public class IAIKPKCS11RsaPrivateKey extends IAIKPKCS11PrivateKey implements RSAPrivateCrtKey {
  
  private static final boolean DEBUG = false;
    
  public IAIKPKCS11RsaPrivateKey(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.RSAPrivateKey keyObject) {
    super(tokenManager, keyObject);
  }

  public static IAIKPKCS11RsaPrivateKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.RSAPrivateKey keyObject) {
    return new IAIKPKCS11RsaPrivateKey(tokenManager, keyObject);
  }

  /**
   * This fixed name overrides the key type lookup in IAIKPKCS11Key. It is also the name
   * getKeyFactory passes to the adapter.
   */
  public String getAlgorithm() {
    return "RSA";
  }

  public BigInteger getCrtCoefficient() {
    // the CRT coefficient must be present.
    ByteArrayAttribute coefficient = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject_)
        .getCoefficient();
    // Absence is tested before sensitivity. An attribute that is both missing and sensitive
    // therefore reports as not present.
    if (!coefficient.isPresent()) {
      throw new UnsupportedOperationException("CRT Coefficient not present.");
    }
    if (coefficient.isSensitive()) {
      throw new UnsupportedOperationException("CRT Coefficient value is sensitive.");
    }

    // Signum 1 reads the bytes as an unsigned big-endian magnitude, so bytes 0x01 0x00 give 256,
    // and a leading 0xFF byte still gives a positive value.
    return new BigInteger(1, coefficient.getByteArrayValue());
  }

  /**
   * A new adapter is built per call. The inherited getEncoded stores the first one in keyFactory_,
   * so in practice it is built once per key.
   */
  protected KeyFactory getKeyFactory() {
    return new KeyFactoryAdapter(new RsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

  public BigInteger getModulus() {
    // the modulus must be present.
    ByteArrayAttribute modulus = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject_)
        .getModulus();
    if (!modulus.isPresent()) {
      throw new UnsupportedOperationException("Modulus not present.");
    }
    if (modulus.isSensitive()) {
      throw new UnsupportedOperationException("Modulus value is sensitive.");
    }

    // Same unsigned reading as the coefficient, so a modulus with its top bit set is not read as
    // negative.
    return new BigInteger(1, modulus.getByteArrayValue());
  }

  /**
   * The token's exponent 1 attribute serves as prime exponent P, matching prime 1 to P. Exponent 2
   * and prime 2 pair with Q in the same way below.
   */
  public BigInteger getPrimeExponentP() {
    // the Prime Exponent P must be present.
    ByteArrayAttribute exponent1 = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject_)
        .getExponent1();
    if (!exponent1.isPresent()) {
      throw new UnsupportedOperationException("Prime Exponent P not present.");
    }
    if (exponent1.isSensitive()) {
      throw new UnsupportedOperationException("Prime Exponent P value is sensitive.");
    }

    return new BigInteger(1, exponent1.getByteArrayValue());
  }

  public BigInteger getPrimeExponentQ() {
    // the Prime Exponent Q must be present.
    ByteArrayAttribute exponent2 = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject_)
        .getExponent2();
    if (!exponent2.isPresent()) {
      throw new UnsupportedOperationException("Prime Exponent Q not present.");
    }
    if (exponent2.isSensitive()) {
      throw new UnsupportedOperationException("Prime Exponent Q value is sensitive.");
    }

    return new BigInteger(1, exponent2.getByteArrayValue());
  }

  public BigInteger getPrimeP() {
    // the Prime P must be present.
    ByteArrayAttribute prime1 = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject_).getPrime1();
    if (!prime1.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    }
    if (prime1.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }

    return new BigInteger(1, prime1.getByteArrayValue());
  }

  public BigInteger getPrimeQ() {
    // the Prime Q must be present.
    ByteArrayAttribute prime2 = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject_).getPrime2();
    if (!prime2.isPresent()) {
      throw new UnsupportedOperationException("Prime Q not present.");
    }
    if (prime2.isSensitive()) {
      throw new UnsupportedOperationException("Prime Q value is sensitive.");
    }

    return new BigInteger(1, prime2.getByteArrayValue());
  }

  /**
   * If the token flags this attribute sensitive, the getter throws rather than exposing the value.
   * The other CRT getters behave the same way.
   */
  public BigInteger getPrivateExponent() {
    // the Private Exponent must be present.
    ByteArrayAttribute privateExponent = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject_)
        .getPrivateExponent();
    if (!privateExponent.isPresent()) {
      throw new UnsupportedOperationException("Private Exponent not present.");
    }
    if (privateExponent.isSensitive()) {
      throw new UnsupportedOperationException("Private Exponent value is sensitive.");
    }

    return new BigInteger(1, privateExponent.getByteArrayValue());
  }

  /**
   * Read from this private key object itself, not from a matching public key. It therefore fails
   * if the token left this attribute off the private object.
   */
  public BigInteger getPublicExponent() {
    // the Public Exponent must be present.
    ByteArrayAttribute publicExponent = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) keyObject_)
        .getPublicExponent();
    if (!publicExponent.isPresent()) {
      throw new UnsupportedOperationException("Public Exponent not present.");
    }
    if (publicExponent.isSensitive()) {
      throw new UnsupportedOperationException("Public Exponent value is sensitive.");
    }

    return new BigInteger(1, publicExponent.getByteArrayValue());
  }

}
