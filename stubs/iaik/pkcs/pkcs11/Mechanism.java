// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.parameters.Parameters;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.Functions;

/**
 * A PKCS#11 mechanism (a CKM_ type) with optional parameters; equal by type alone.
 */
public class Mechanism implements Cloneable {

  /** AES mechanisms. */
  public static final Mechanism AES_CBC = new Mechanism(CKM_AES_CBC), AES_CBC_PAD = new Mechanism(CKM_AES_CBC_PAD),
    AES_ECB = new Mechanism(CKM_AES_ECB), AES_KEY_GEN = new Mechanism(CKM_AES_KEY_GEN), AES_MAC = new Mechanism(CKM_AES_MAC);

  /** CAST, CAST3 and CAST128 mechanisms. */
  public static final Mechanism CAST_CBC = new Mechanism(CKM_CAST_CBC), CAST_CBC_PAD = new Mechanism(CKM_CAST_CBC_PAD),
    CAST_ECB = new Mechanism(CKM_CAST_ECB), CAST_KEY_GEN = new Mechanism(CKM_CAST_KEY_GEN), CAST_MAC = new Mechanism(CKM_CAST_MAC),
    CAST3_CBC = new Mechanism(CKM_CAST3_CBC), CAST3_CBC_PAD = new Mechanism(CKM_CAST3_CBC_PAD),
    CAST3_ECB = new Mechanism(CKM_CAST3_ECB), CAST3_KEY_GEN = new Mechanism(CKM_CAST3_KEY_GEN),
    CAST3_MAC = new Mechanism(CKM_CAST3_MAC), CAST128_CBC = new Mechanism(CKM_CAST128_CBC),
    CAST128_CBC_PAD = new Mechanism(CKM_CAST128_CBC_PAD), CAST128_ECB = new Mechanism(CKM_CAST128_ECB),
    CAST128_KEY_GEN = new Mechanism(CKM_CAST128_KEY_GEN), CAST128_MAC = new Mechanism(CKM_CAST128_MAC);

  /** DES, double and triple DES mechanisms. */
  public static final Mechanism DES_CBC = new Mechanism(CKM_DES_CBC), DES_CBC_PAD = new Mechanism(CKM_DES_CBC_PAD),
    DES_ECB = new Mechanism(CKM_DES_ECB), DES_KEY_GEN = new Mechanism(CKM_DES_KEY_GEN), DES_MAC = new Mechanism(CKM_DES_MAC),
    DES2_KEY_GEN = new Mechanism(CKM_DES2_KEY_GEN), DES3_CBC = new Mechanism(CKM_DES3_CBC),
    DES3_CBC_PAD = new Mechanism(CKM_DES3_CBC_PAD), DES3_ECB = new Mechanism(CKM_DES3_ECB),
    DES3_KEY_GEN = new Mechanism(CKM_DES3_KEY_GEN), DES3_MAC = new Mechanism(CKM_DES3_MAC);

  /** IDEA mechanisms. */
  public static final Mechanism IDEA_CBC = new Mechanism(CKM_IDEA_CBC), IDEA_CBC_PAD = new Mechanism(CKM_IDEA_CBC_PAD),
    IDEA_ECB = new Mechanism(CKM_IDEA_ECB), IDEA_KEY_GEN = new Mechanism(CKM_IDEA_KEY_GEN), IDEA_MAC = new Mechanism(CKM_IDEA_MAC);

  /** RC2, RC4 and RC5 mechanisms. */
  public static final Mechanism RC2_CBC = new Mechanism(CKM_RC2_CBC), RC2_CBC_PAD = new Mechanism(CKM_RC2_CBC_PAD),
    RC2_ECB = new Mechanism(CKM_RC2_ECB), RC2_KEY_GEN = new Mechanism(CKM_RC2_KEY_GEN), RC2_MAC = new Mechanism(CKM_RC2_MAC),
    RC4 = new Mechanism(CKM_RC4), RC4_KEY_GEN = new Mechanism(CKM_RC4_KEY_GEN), RC5_CBC = new Mechanism(CKM_RC5_CBC),
    RC5_CBC_PAD = new Mechanism(CKM_RC5_CBC_PAD), RC5_ECB = new Mechanism(CKM_RC5_ECB),
    RC5_KEY_GEN = new Mechanism(CKM_RC5_KEY_GEN), RC5_MAC = new Mechanism(CKM_RC5_MAC);

  /** Generic secret, DH, KEA, DSA and EC mechanisms. */
  public static final Mechanism GENERIC_SECRET_KEY_GEN = new Mechanism(CKM_GENERIC_SECRET_KEY_GEN),
    DH_PKCS_DERIVE = new Mechanism(CKM_DH_PKCS_DERIVE), DH_PKCS_KEY_PAIR_GEN = new Mechanism(CKM_DH_PKCS_KEY_PAIR_GEN),
    X9_42_DH_KEY_PAIR_GEN = new Mechanism(CKM_X9_42_DH_KEY_PAIR_GEN), KEA_KEY_DERIVE = new Mechanism(CKM_KEA_KEY_DERIVE),
    KEA_KEY_PAIR_GEN = new Mechanism(CKM_KEA_KEY_PAIR_GEN), DSA = new Mechanism(CKM_DSA),
    DSA_KEY_PAIR_GEN = new Mechanism(CKM_DSA_KEY_PAIR_GEN), DSA_SHA1 = new Mechanism(CKM_DSA_SHA1),
    ECDH1_COFACTOR_DERIVE = new Mechanism(CKM_ECDH1_COFACTOR_DERIVE), ECDH1_DERIVE = new Mechanism(CKM_ECDH1_DERIVE),
    ECMQV_DERIVE = new Mechanism(CKM_ECMQV_DERIVE), ECDSA = new Mechanism(CKM_ECDSA),
    ECDSA_KEY_PAIR_GEN = new Mechanism(CKM_ECDSA_KEY_PAIR_GEN), ECDSA_SHA1 = new Mechanism(CKM_ECDSA_SHA1);

  /** Digest, HMAC and key derivation mechanisms. */
  public static final Mechanism FASTHASH = new Mechanism(CKM_FASTHASH), MD2 = new Mechanism(CKM_MD2),
    MD2_HMAC = new Mechanism(CKM_MD2_HMAC), MD2_KEY_DERIVATION = new Mechanism(CKM_MD2_KEY_DERIVATION),
    MD5 = new Mechanism(CKM_MD5), MD5_HMAC = new Mechanism(CKM_MD5_HMAC),
    MD5_KEY_DERIVATION = new Mechanism(CKM_MD5_KEY_DERIVATION), RIPEMD128 = new Mechanism(CKM_RIPEMD128),
    RIPEMD128_HMAC = new Mechanism(CKM_RIPEMD128_HMAC), RIPEMD160 = new Mechanism(CKM_RIPEMD160),
    RIPEMD160_HMAC = new Mechanism(CKM_RIPEMD160_HMAC), SHA_1 = new Mechanism(CKM_SHA_1),
    SHA_1_HMAC = new Mechanism(CKM_SHA_1_HMAC), SHA1_KEY_DERIVATION = new Mechanism(CKM_SHA1_KEY_DERIVATION);

  /** RSA mechanisms. */
  public static final Mechanism RSA_9796 = new Mechanism(CKM_RSA_9796), RSA_PKCS = new Mechanism(CKM_RSA_PKCS),
    RSA_PKCS_KEY_PAIR_GEN = new Mechanism(CKM_RSA_PKCS_KEY_PAIR_GEN), RSA_PKCS_OAEP = new Mechanism(CKM_RSA_PKCS_OAEP),
    RSA_PKCS_PSS = new Mechanism(CKM_RSA_PKCS_PSS), RSA_X9_31 = new Mechanism(CKM_RSA_X9_31),
    RSA_X9_31_KEY_PAIR_GEN = new Mechanism(CKM_RSA_X9_31_KEY_PAIR_GEN), RSA_X_509 = new Mechanism(CKM_RSA_X_509),
    MD2_RSA_PKCS = new Mechanism(CKM_MD2_RSA_PKCS), MD5_RSA_PKCS = new Mechanism(CKM_MD5_RSA_PKCS),
    RIPEMD128_RSA_PKCS = new Mechanism(CKM_RIPEMD128_RSA_PKCS), RIPEMD160_RSA_PKCS = new Mechanism(CKM_RIPEMD160_RSA_PKCS),
    SHA1_RSA_PKCS = new Mechanism(CKM_SHA1_RSA_PKCS), SHA1_RSA_PKCS_PSS = new Mechanism(CKM_SHA1_RSA_PKCS_PSS),
    SHA1_RSA_X9_31 = new Mechanism(CKM_SHA1_RSA_X9_31);

  /**
   * The CKM_ type.
   */
  protected long type_;

  /**
   * The parameters, or null.
   */
  protected Parameters parameters_;

  /**
   * Creates a mechanism of the given CKM_ type.
   */
  Mechanism(long type) {
    type_ = type;
  }

  /**
   * Returns the CKM_ type.
   */
  public long getType() {
    return type_;
  }

  /**
   * Sets the parameters passed with this mechanism.
   */
  public void setParameters(Parameters parameters) {
    parameters_ = parameters;
  }

  /**
   * Tells whether this is a message digest mechanism.
   */
  public boolean isDigestMechanism() {
    return type_ == CKM_MD2 || type_ == CKM_MD5 || type_ == CKM_SHA_1 || type_ == CKM_SHA224 || type_ == CKM_SHA256
      || type_ == CKM_SHA384 || type_ == CKM_SHA512 || type_ == CKM_RIPEMD128 || type_ == CKM_RIPEMD160 || type_ == CKM_FASTHASH;
  }

  /**
   * Returns the JDK's form of this mechanism and its parameters.
   */
  CK_MECHANISM toCkMechanism() throws TokenException {
    CK_MECHANISM mechanism = new CK_MECHANISM(type_);
    if (parameters_ != null) {
      mechanism.pParameter = parameters_.toJdkParameter();
    }
    return mechanism;
  }

  /**
   * Returns a copy, whose parameters can be set without changing this one.
   */
  public java.lang.Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex);
    }
  }

  /**
   * Equal to mechanisms of the same type, whatever their parameters.
   */
  public boolean equals(java.lang.Object other) {
    return (other instanceof Mechanism) && ((Mechanism) other).type_ == type_;
  }

  /**
   * Hashes the type.
   */
  public int hashCode() {
    return Long.hashCode(type_);
  }

  /**
   * Returns the CKM_ name.
   */
  public String toString() {
    return Functions.getMechanismName(type_);
  }
}
