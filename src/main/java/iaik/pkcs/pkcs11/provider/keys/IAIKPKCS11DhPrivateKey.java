package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DhKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Vendor specific wrapper implementation for a DHPrivateKey. This implementation also serves as a PKCS#11 key as
 * implemented by IAIK PKCS#11 Wrapper.
 * 
 */
public class IAIKPKCS11DhPrivateKey extends IAIKPKCS11PrivateKey implements DHPrivateKey {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  /**
   * Creates a new instance of IAIKPKCS11DhPrivateKey.
   * 
   * @param tokenManager
   *          the token manager
   * @param dhPrivateKey
   *          the DHPrivateKey to be wrapped.
   */
  public IAIKPKCS11DhPrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DHPrivateKey dhPrivateKey) {

    super(tokenManager, dhPrivateKey);
  }

  /**
   * Create an instance of IAIKPKCS11DhPrivateKey.
   * 
   * @param tokenManager
   *          the token manager
   * @param dhPrivateKey
   *          the DHPrivateKey to be wrapped.
   * @return The resulting instance.
   */
  public static IAIKPKCS11DhPrivateKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.DHPrivateKey dhPrivateKey) {

    return new IAIKPKCS11DhPrivateKey(tokenManager, dhPrivateKey);
  }

  /**
   * Get the algorithm name.
   * 
   * @return The name of the algorithm.
   */
  public String getAlgorithm() {

    return "DH";
  }

  /**
   * Get the key factory for this type of key.
   * 
   * @return The KeyFactory.
   */
  protected KeyFactory getKeyFactory() {

    return new KeyFactoryAdapter(new DhKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

  /**
   * Get the DH parameters.
   * 
   * @return The DH parameters.
   */
  public DHParameterSpec getParams() {

    iaik.pkcs.pkcs11.objects.DHPrivateKey dhPrivateKey = (iaik.pkcs.pkcs11.objects.DHPrivateKey) keyObject_;

    ByteArrayAttribute primeAttr = dhPrivateKey.getPrime();
    // Each attribute must be present and readable; a missing or sensitive one ends the call with
    // UnsupportedOperationException, not null.
    if (!primeAttr.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    } else if (primeAttr.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }
    byte[] byteArray = primeAttr.getByteArrayValue();

    // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80 or
    // more still gives a positive prime.
    BigInteger p = new BigInteger(1, byteArray);

    ByteArrayAttribute baseAttr = dhPrivateKey.getBase();
    if (!baseAttr.isPresent()) {
      throw new UnsupportedOperationException("Base G not present.");
    } else if (baseAttr.isSensitive()) {
      throw new UnsupportedOperationException("Base G value is sensitive.");
    }
    byteArray = baseAttr.getByteArrayValue();

    BigInteger g = new BigInteger(1, byteArray);

    LongAttribute valueBitsAttr = dhPrivateKey.getValueBits();
    // Minus one marks the value-bits length as unknown, leaving it out of the spec; a readable
    // value of zero is still passed on.
    long valueBits = -1L;
    if (valueBitsAttr.isPresent() && (!valueBitsAttr.isSensitive())) {
      valueBits = valueBitsAttr.getLongValue();
    }

    DHParameterSpec params;
    if (valueBits >= 0L) {
      // The cast is harmless for real private value lengths, which are far below the int limit.
      params = new DHParameterSpec(p, g, (int) valueBits);
    } else {
      params = new DHParameterSpec(p, g);
    }

    return params;
  }

  /**
   * Get the X value (private key part).
   * 
   * @return The private key part X.
   */
  public BigInteger getX() {

    iaik.pkcs.pkcs11.objects.DHPrivateKey dhPrivateKey = (iaik.pkcs.pkcs11.objects.DHPrivateKey) keyObject_;

    ByteArrayAttribute valueAttr = dhPrivateKey.getValue();
    if (!valueAttr.isPresent()) {
      // The private value is often sensitive on a token, so this getter commonly throws rather
      // than returning a number.
      throw new UnsupportedOperationException("X not present.");
    } else if (valueAttr.isSensitive()) {
      throw new UnsupportedOperationException("X value is sensitive.");
    }
    byte[] byteArray = valueAttr.getByteArrayValue();

    // Read unsigned: the bytes 0x00 0xFF give 255, not minus one.
    return new BigInteger(1, byteArray);
  }
}
