// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;

/**
 * The features (CKF_ flags) and key sizes of a mechanism, as told by a token or as required.
 */
public class MechanismInfo {

  /**
   * The CKF_ flags.
   */
  protected long flags_;

  /**
   * The minimum key size; 0 means unspecified.
   */
  protected long minKeySize_;

  /**
   * The maximum key size; 0 means unspecified.
   */
  protected long maxKeySize_;

  /**
   * Creates an info without features.
   */
  public MechanismInfo() {
  }

  /**
   * Copies the JDK's mechanism info.
   */
  MechanismInfo(CK_MECHANISM_INFO info) {
    flags_ = info.flags;
    minKeySize_ = info.ulMinKeySize;
    maxKeySize_ = info.ulMaxKeySize;
  }

  /**
   * Sets or clears a flag.
   */
  protected void setFlag(long flag, boolean set) {
    flags_ = set ? (flags_ | flag) : (flags_ & ~flag);
  }

  /** Sets the encrypt feature. */
  public void setEncrypt(boolean encrypt) {
    setFlag(CKF_ENCRYPT, encrypt);
  }

  /** Sets the decrypt feature. */
  public void setDecrypt(boolean decrypt) {
    setFlag(CKF_DECRYPT, decrypt);
  }

  /** Sets the sign feature. */
  public void setSign(boolean sign) {
    setFlag(CKF_SIGN, sign);
  }

  /** Sets the verify feature. */
  public void setVerify(boolean verify) {
    setFlag(CKF_VERIFY, verify);
  }

  /** Sets the wrap feature. */
  public void setWrap(boolean wrap) {
    setFlag(CKF_WRAP, wrap);
  }

  /** Sets the unwrap feature. */
  public void setUnwrap(boolean unwrap) {
    setFlag(CKF_UNWRAP, unwrap);
  }

  /** Sets the derive feature. */
  public void setDerive(boolean derive) {
    setFlag(CKF_DERIVE, derive);
  }

  /** Sets the digest feature. */
  public void setDigest(boolean digest) {
    setFlag(CKF_DIGEST, digest);
  }

  /** Sets the key generation feature. */
  public void setGenerate(boolean generate) {
    setFlag(CKF_GENERATE, generate);
  }

  /** Sets the key pair generation feature. */
  public void setGenerateKeyPair(boolean generateKeyPair) {
    setFlag(CKF_GENERATE_KEY_PAIR, generateKeyPair);
  }

  /** Sets the minimum key size. */
  public void setMinKeySize(long minKeySize) {
    minKeySize_ = minKeySize;
  }

  /** Sets the maximum key size. */
  public void setMaxKeySize(long maxKeySize) {
    maxKeySize_ = maxKeySize;
  }

  /** Tells whether the mechanism can encrypt. */
  public boolean isEncrypt() {
    return (flags_ & CKF_ENCRYPT) != 0;
  }

  /** Tells whether the mechanism can decrypt. */
  public boolean isDecrypt() {
    return (flags_ & CKF_DECRYPT) != 0;
  }

  /** Tells whether the mechanism can sign. */
  public boolean isSign() {
    return (flags_ & CKF_SIGN) != 0;
  }

  /** Tells whether the mechanism can sign with recovery. */
  public boolean isSignRecover() {
    return (flags_ & CKF_SIGN_RECOVER) != 0;
  }

  /** Tells whether the mechanism can verify. */
  public boolean isVerify() {
    return (flags_ & CKF_VERIFY) != 0;
  }

  /** Tells whether the mechanism can verify with recovery. */
  public boolean isVerifyRecover() {
    return (flags_ & CKF_VERIFY_RECOVER) != 0;
  }

  /** Tells whether the mechanism can wrap. */
  public boolean isWrap() {
    return (flags_ & CKF_WRAP) != 0;
  }

  /** Tells whether the mechanism can unwrap. */
  public boolean isUnwrap() {
    return (flags_ & CKF_UNWRAP) != 0;
  }

  /** Tells whether the mechanism can derive. */
  public boolean isDerive() {
    return (flags_ & CKF_DERIVE) != 0;
  }

  /** Tells whether the mechanism can digest. */
  public boolean isDigest() {
    return (flags_ & CKF_DIGEST) != 0;
  }

  /**
   * Returns an info with the features of both.
   */
  public MechanismInfo or(MechanismInfo other) {
    MechanismInfo union = new MechanismInfo();
    union.flags_ = flags_ | other.flags_;
    return union;
  }

  /**
   * Tells whether this has every feature of the required info and covers its key sizes; a key size
   * of 0 on either side is not checked.
   */
  public boolean supports(MechanismInfo required) {
    return ((flags_ & required.flags_) == required.flags_)
      && (required.minKeySize_ == 0 || minKeySize_ == 0 || minKeySize_ <= required.minKeySize_)
      && (required.maxKeySize_ == 0 || maxKeySize_ == 0 || required.maxKeySize_ <= maxKeySize_);
  }
}
