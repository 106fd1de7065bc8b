package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * Vendor specific wrapper implementation for a DSAPrivateKey. This implementation also serves as a PKCS#11 key as
 * implemented by IAIKPKCS11Wrapper.
 * 
 */
public class IAIKPKCS11DsaPrivateKey extends IAIKPKCS11PrivateKey implements DSAPrivateKey {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  /**
   * Creates a new instance of IAIKPKCS11DsaPrivateKey.
   * 
   * @param tokenManager
   *          the token manager
   * @param dsaPrivateKey
   *          the DSAPrivateKey to be wrapped.
   */
  public IAIKPKCS11DsaPrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DSAPrivateKey dsaPrivateKey) {

    super(tokenManager, dsaPrivateKey);
  }

  /**
   * Create an instance of IAIKPKCS11DsaPrivateKey.
   * 
   * @param tokenManager
   *          the token manager
   * @param dsaPrivateKey
   *          the DSAPrivateKey to be wrapped.
   * @return The resulting instance.
   */
  public static IAIKPKCS11DsaPrivateKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.DSAPrivateKey dsaPrivateKey) {

    return new IAIKPKCS11DsaPrivateKey(tokenManager, dsaPrivateKey);
  }

  /**
   * Get the algorithm name.
   * 
   * @return The name of the algorithm.
   */
  public String getAlgorithm() {

    return "DSA";
  }

  /**
   * Get the key factory for this type of key.
   * 
   * @return The KeyFactory.
   */
  protected KeyFactory getKeyFactory() {

    return new KeyFactoryAdapter(new DsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

  /**
   * Get the DSA parameters.
   * 
   * @return The DSA parameters.
   */
  public DSAParams getParams() {

    iaik.pkcs.pkcs11.objects.DSAPrivateKey dsaPrivateKey = (iaik.pkcs.pkcs11.objects.DSAPrivateKey) keyObject_;

    ByteArrayAttribute primeAttr = dsaPrivateKey.getPrime();
    // P, Q and G must each be present and not sensitive, or UnsupportedOperationException is
    // thrown before any params are built.
    if (!primeAttr.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    } else if (primeAttr.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }
    byte[] byteArray = primeAttr.getByteArrayValue();

    // Each byte array is read as unsigned big-endian, so values with the top bit set stay
    // positive.
    BigInteger p = new BigInteger(1, byteArray);

    ByteArrayAttribute subPrimeAttr = dsaPrivateKey.getSubprime();
    if (!subPrimeAttr.isPresent()) {
      throw new UnsupportedOperationException("Subprime Q not present.");
    } else if (subPrimeAttr.isSensitive()) {
      throw new UnsupportedOperationException("Subprime Q value is sensitive.");
    }
    byteArray = subPrimeAttr.getByteArrayValue();

    BigInteger q = new BigInteger(1, byteArray);

    ByteArrayAttribute baseAttr = dsaPrivateKey.getBase();
    if (!baseAttr.isPresent()) {
      throw new UnsupportedOperationException("Base G not present.");
    } else if (baseAttr.isSensitive()) {
      throw new UnsupportedOperationException("Base G value is sensitive.");
    }
    byteArray = baseAttr.getByteArrayValue();

    BigInteger g = new BigInteger(1, byteArray);

    // Params are built from fresh token reads on every call; nothing is cached here.
    return new iaik.security.dsa.DSAParams(p, q, g);
  }

  /**
   * Get the X value (private key part).
   * 
   * @return The private key part X.
   */
  public BigInteger getX() {

    iaik.pkcs.pkcs11.objects.DSAPrivateKey dsaPrivateKey = (iaik.pkcs.pkcs11.objects.DSAPrivateKey) keyObject_;

    ByteArrayAttribute valueAttr = dsaPrivateKey.getValue();
    // On most tokens a generated DSA private value is sensitive, so this commonly throws.
    if (!valueAttr.isPresent()) {
      throw new UnsupportedOperationException("X not present.");
    } else if (valueAttr.isSensitive()) {
      throw new UnsupportedOperationException("X value is sensitive.");
    }
    byte[] byteArray = valueAttr.getByteArrayValue();

    // Read unsigned, so the bytes 0x80 give 128 rather than minus 128.
    return new BigInteger(1, byteArray);
  }
}
