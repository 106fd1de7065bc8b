/*
 * Presents a DSA public key kept on a PKCS#11 token through the standard DSAPublicKey interface.
 * It reads the domain parameters and the public value Y from the token key object's attributes on
 * every call, with no caching. Each attribute is checked for presence and then for sensitivity
 * before its bytes are taken, and a failed check throws UnsupportedOperationException instead of
 * returning null. The inherited X.509 getEncoded gets its key factory from getKeyFactory here.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

public class IAIKPKCS11DsaPublicKey extends IAIKPKCS11PublicKey implements
    DSAPublicKey {

  private static final boolean DEBUG = false;

  public IAIKPKCS11DsaPublicKey(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject) {
    super(tokenManager, keyObject);
  }

  /**
   * IAIKPKCS11PublicKey.create reaches this when the token object is a DSA public key.
   */
  public static IAIKPKCS11DsaPublicKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject) {
    return new IAIKPKCS11DsaPublicKey(tokenManager, keyObject);
  }

  /**
   * This fixed name replaces the key type lookup in IAIKPKCS11Key, so neither the key type
   * attribute nor the properties file can change it.
   */
  public String getAlgorithm() {
    return "DSA";
  }

  /**
   * A new adapter is built on each call, but IAIKPKCS11PublicKey.getEncoded keeps the first one in
   * keyFactory_.
   */
  protected KeyFactory getKeyFactory() {
    return new KeyFactoryAdapter(new DsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

  public DSAParams getParams() {
    iaik.pkcs.pkcs11.objects.DSAPublicKey dsaPublicKey = (iaik.pkcs.pkcs11.objects.DSAPublicKey) keyObject_;
    ByteArrayAttribute p = dsaPublicKey.getPrime(), q = dsaPublicKey.getSubprime(), g = dsaPublicKey
        .getBase();
    byte[] p_value, q_value, g_value;
		
    // Prime P must be present.
    if (!p.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    }
    // Presence is tested first, so an absent attribute reports as not present even if it is also
    // flagged sensitive.
    if (p.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }
    p_value = p.getByteArrayValue();

    // Subprime Q must be present.
    if (!q.isPresent()) {
      throw new UnsupportedOperationException("Subprime Q not present.");
    }
    if (q.isSensitive()) {
      throw new UnsupportedOperationException("Subprime Q value is sensitive.");
    }
    q_value = q.getByteArrayValue();

    // Base G must be present.
    if (!g.isPresent()) {
      throw new UnsupportedOperationException("Base G not present.");
    }
    if (g.isSensitive()) {
      throw new UnsupportedOperationException("Base G value is sensitive.");
    }
    g_value = g.getByteArrayValue();

    // Signum 1 reads each byte array as an unsigned big-endian magnitude, so a value whose first
    // byte is 0x80 stays positive instead of turning negative.
    return new iaik.security.dsa.DSAParams(new BigInteger(1, p_value), new BigInteger(1, q_value),
        new BigInteger(1, g_value));
  }

  public BigInteger getY() {
    // Y must be present.
    ByteArrayAttribute y = ((iaik.pkcs.pkcs11.objects.DSAPublicKey) keyObject_).getValue();
    if (!y.isPresent()) {
      throw new UnsupportedOperationException("Y not present.");
    }
    if (y.isSensitive()) {
      throw new UnsupportedOperationException("Y value is sensitive.");
    }
    byte[] y_value = y.getByteArrayValue();
    // Read the same unsigned way as the parameters, so an empty byte array gives zero.
    return new BigInteger(1, y_value);
  }

}
