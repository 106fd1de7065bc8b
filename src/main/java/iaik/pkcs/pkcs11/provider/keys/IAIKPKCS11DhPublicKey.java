package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DhKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Vendor specific wrapper implementation for a DH PublicKey. This implementation also serves as a PKCS#11 key as
 * implemented by IAIKPKCS11Wrapper.
 * 
 */
public class IAIKPKCS11DhPublicKey extends IAIKPKCS11PublicKey implements DHPublicKey {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  /**
   * Creates a new instance of IAIKPKCS11DhPublicKey.
   * 
   * @param tokenManager
   *          the token manager
   * @param dhPublicKey
   *          the DH PublicKey to be wrapped.
   */
  public IAIKPKCS11DhPublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.DHPublicKey dhPublicKey) {

    super(tokenManager, dhPublicKey);
  }

  /**
   * Create an instance of IAIKPKCS11DhPublicKey.
   * 
   * @param tokenManager
   *          the token manager
   * @param dhPublicKey
   *          the DH PublicKey to be wrapped.
   * @return The resulting instance.
   */
  public static IAIKPKCS11DhPublicKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.DHPublicKey dhPublicKey) {

    return new IAIKPKCS11DhPublicKey(tokenManager, dhPublicKey);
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

    iaik.pkcs.pkcs11.objects.DHPublicKey dhPublicKey = (iaik.pkcs.pkcs11.objects.DHPublicKey) keyObject_;

    ByteArrayAttribute primeAttr = dhPublicKey.getPrime();
    // Same checks as the private key; a missing or sensitive attribute throws instead of returning
    // null.
    if (!primeAttr.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    } else if (primeAttr.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }
    byte[] byteArray = primeAttr.getByteArrayValue();

    // Signum 1 keeps the value positive whatever its top bit.
    BigInteger p = new BigInteger(1, byteArray);

    ByteArrayAttribute baseAttr = dhPublicKey.getBase();
    if (!baseAttr.isPresent()) {
      throw new UnsupportedOperationException("Base G not present.");
    } else if (baseAttr.isSensitive()) {
      throw new UnsupportedOperationException("Base G value is sensitive.");
    }
    byteArray = baseAttr.getByteArrayValue();

    BigInteger g = new BigInteger(1, byteArray);

    // The public key spec never carries a private value length.
    return new DHParameterSpec(p, g);
  }

  /**
   * Get the Y value (public key part).
   * 
   * @return The public key part Y.
   */
  public BigInteger getY() {

    iaik.pkcs.pkcs11.objects.DHPublicKey dhPublicKey = (iaik.pkcs.pkcs11.objects.DHPublicKey) keyObject_;

    ByteArrayAttribute valueAttr = dhPublicKey.getValue();
    // Y is normally not sensitive, but a token may still omit it, and then this throws.
    if (!valueAttr.isPresent()) {
      throw new UnsupportedOperationException("Y not present.");
    } else if (valueAttr.isSensitive()) {
      throw new UnsupportedOperationException("Y value is sensitive.");
    }
    byte[] byteArray = valueAttr.getByteArrayValue();

    // Read as an unsigned magnitude, so the top bit never makes Y negative.
    return new BigInteger(1, byteArray);
  }

}
