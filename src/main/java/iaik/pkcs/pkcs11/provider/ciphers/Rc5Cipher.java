/*
 * Maps an RC5 cipher onto PKCS#11 RC5 mechanisms. pkcs11Init checks the operation mode, the key
 * and the RC5ParameterSpec, stores the spec and marks it changed, then asks getMechanism for the
 * mechanism. getMechanism looks up the mode/padding table and attaches RC5 parameters built from
 * the stored spec: word size in bytes and rounds for ECB, plus the IV for CBC. The result is
 * cached in mechanism_ and rebuilt only while the mode, padding or spec flag is set. Block size
 * and IV are read from the stored spec, so they are -1 and null until a spec has been stored.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.RC5CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * RC5 block cipher backed by a PKCS#11 token.
 * 
 */
public class Rc5Cipher extends BlockCipher {
  /*
   * DEBUG for development 
   */
  private final static boolean DEBUG = false;

  protected final static String CIPHER_NAME = "RC5";

  protected final static Mechanism DEFAULT_MECHANISM = Mechanism.RC5_ECB;

  /**
   * Hashtable for mapping mode and padding combinations to mechanisms.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * Holds the RC5 parameter spec given when initializing the cipher.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;

  /**
   * Set to true when the RC5 parameter spec has been changed.
   */
  protected boolean rc5ParameterSpecChanged_;

  /**
   * Filled lazily by getUsedMechanisms and kept per instance.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * Throws NullPointerException for a missing key object and InvalidKeyException for any key
   * object that is not an RC5SecretKey.
   */
  protected void checkKeyObject(final Key keyObject)
      throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException(
          "Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof RC5SecretKey)) {
      throw new InvalidKeyException(
          "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC5SecretKey");
    }
  }

  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  protected Mechanism getMechanism() {
    // reset the mechanism if mode, padding or RC5 parameters were changed
    if (modeChanged_ || paddingChanged_ || rc5ParameterSpecChanged_) {
      // compute mechanism for selected mode/padding combination
      Mechanism mechanism = null;
      try {
        mechanism = getMechanismForModeAndPadding();
      } catch (NoSuchAlgorithmException ex) {
        // An unsupported mode/padding combination ends up as a null mechanism, which pkcs11Init
        // turns into an IAIKPkcs11Exception.
        mechanism = null;
      }

      // A mode other than ecb or cbc, or a missing spec, leaves the mechanism without RC5
      // parameters. "cbc/pkcs5padding" also takes the CBC branch, because only the mode is
      // compared.
      if ((mechanism != null) && mode_.equalsIgnoreCase("ecb")
          && (rc5ParameterSpec_ != null)) {
        // The spec gives the word size in bits, while the parameters take bytes; for example,
        // 32-bit words give 4.
        final int wordSize = rc5ParameterSpec_.getWordSize() / 8;
        final int rounds = rc5ParameterSpec_.getRounds();
        mechanism.setParameters(new RC5Parameters(wordSize, rounds));
      } else if ((mechanism != null) && mode_.equalsIgnoreCase("cbc")
              && (rc5ParameterSpec_ != null)) {
        final int wordSize = rc5ParameterSpec_.getWordSize() / 8;
        final int rounds = rc5ParameterSpec_.getRounds();
        final byte[] iv = rc5ParameterSpec_.getIV();
        mechanism.setParameters(new RC5CbcParameters(wordSize, rounds, iv));
      }     

      // The flags are cleared even when the mechanism is null, so later calls return the cached
      // null until the mode, padding or spec changes again.
      mechanism_ = mechanism;
      modeChanged_ = false;
      paddingChanged_ = false;
      rc5ParameterSpecChanged_ = false;
    }

    return mechanism_;
  }

  protected Hashtable getModePaddingMechanisms() {
    // Built once and shared by all instances. Keys are lowercase "mode/padding", and ECB is
    // offered only without padding.
    if (cipherModePaddingMechansims_ == null) {
      final Hashtable cipherModePaddingMechanisms = new Hashtable(3);

      cipherModePaddingMechanisms.put("ecb/nopadding", Mechanism.RC5_ECB);
      cipherModePaddingMechanisms.put("cbc/nopadding", Mechanism.RC5_CBC);
      cipherModePaddingMechanisms.put("cbc/pkcs5padding",
          Mechanism.RC5_CBC_PAD);

      cipherModePaddingMechansims_ = cipherModePaddingMechanisms;
    }
    return cipherModePaddingMechansims_;
  }

  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {
          Mechanism.RC5_CBC_PAD, Mechanism.RC5_ECB, Mechanism.RC5_CBC };
    }
    return usedMechanisms_;
  }

  /**
   * A block is two words. For example, a 32-bit word size gives 2 * 32 / 8 = 8 bytes, and a 64-bit
   * word size gives 16.
   */
  protected int pkcs11GetBlockSize() {
    int result = -1;
    if (rc5ParameterSpec_ != null) {
      // an RC5 block consists of two words; the spec counts bits
      result = 2 * rc5ParameterSpec_.getWordSize() / 8;
    }
    return result;
  }

  /**
   * Returns the IV of the RC5 parameter spec, or null.
   */
  protected byte[] pkcs11GetIV() {
    return (rc5ParameterSpec_ != null ? rc5ParameterSpec_.getIV() : null);
  }

  protected int pkcs11GetKeySize(final java.security.Key key)
      throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    int result = -1;
    if (key instanceof IAIKPKCS11SecretKey) {
      final IAIKPKCS11SecretKey iaikPkcs11Key = (IAIKPKCS11SecretKey) key;
      final SecretKey secretKey = (SecretKey) iaikPkcs11Key.getKeyObject();
      if (secretKey instanceof RC5SecretKey) {
        // The key's value length is in bytes, so multiplying by 8 gives bits; for example, 16
        // gives 128.
        result = ((RC5SecretKey) secretKey).getValueLen().getLongValue()
            .intValue() * 8;
      } else {
        throw new InvalidKeyException(
            "The provided IAIKPKCS11SecretKey must contain a RC5 secret key but contains: "
                + secretKey.toString());
      }
    } else {
      // Only token-backed keys are sized here, and software keys are rejected.
      throw new InvalidKeyException(
          "The provided key must be an IAIKPKCS11SecretKey but it is: "
              + key.toString());
    }
    return result;
  }

  protected int pkcs11GetOutputSize(final int inputSize) {
    int result = -1;
    if (inputSize >= 0) {
      // Allows up to two blocks beyond the input. With a block size of 8, an input of 10 gives 10
      // + 16 - 1 = 25. A negative input gives -1.
      result = inputSize + (2 * engineGetBlockSize()) - 1;
    }
    return result;
  }

  protected void pkcs11Init(final int opmode, final java.security.Key key,
      final AlgorithmParameterSpec parameterSpecs,
      final SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException {

    // check operation mode arg
    if ((opmode != Cipher.ENCRYPT_MODE) && (opmode != Cipher.DECRYPT_MODE)
        && (opmode != Cipher.WRAP_MODE) && (opmode != Cipher.UNWRAP_MODE)) {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
    }
    operationMode_ = opmode;

    // check key arg
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      // A null key also fails this instanceof test, so it raises InvalidKeyException rather than
      // NullPointerException.
      throw new InvalidKeyException(
          "key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    key_ = (IAIKPKCS11SecretKey) key;
    keyObject_ = key_.getKeyObject();
    // Validates the token object inside the wrapper, which must be an RC5SecretKey.
    checkKeyObject(keyObject_);

    // ECB and CBC both require an RC5ParameterSpec. Any other mode leaves the previously stored
    // spec as it was.
    if (mode_.equalsIgnoreCase("ecb")) {
      // we only accept RC5ParameterSpec
      if ((parameterSpecs == null)
          || !(parameterSpecs instanceof RC5ParameterSpec)) {
        throw new InvalidAlgorithmParameterException(
            "RC5ParameterSpec required, but parameterSpecs is: "
                + parameterSpecs);
      }
      rc5ParameterSpec_ = (RC5ParameterSpec) parameterSpecs;
      // Setting this flag makes getMechanism rebuild the parameters even when mode and padding are
      // unchanged, for example when the cipher is re-initialized with a different number of
      // rounds.
      rc5ParameterSpecChanged_ = true;
    } else if (mode_.equalsIgnoreCase("cbc")) {
      // we only accept RC5ParameterSpec
      if ((parameterSpecs == null)
          || !(parameterSpecs instanceof RC5ParameterSpec)) {
        throw new InvalidAlgorithmParameterException(
          "RC5ParameterSpec required, but parameterSpecs is: "
          + parameterSpecs);
      }
      rc5ParameterSpec_ = (RC5ParameterSpec) parameterSpecs;
      rc5ParameterSpecChanged_ = true;

      // The spec is already stored and flagged when this check runs, so a rejected spec without an
      // IV still replaces rc5ParameterSpec_.
      final byte[] iv = rc5ParameterSpec_.getIV();
      // CBC parameters carry the IV to the token, so a spec without one is refused.
      if(iv == null) {
        throw new InvalidAlgorithmParameterException(
          "Initialization vector required in RC5ParameterSpec in CBC mode, in the given RC5ParameterSpec it is null.");
      }
    }

    // Compute the mechanism. This also sets the parameter in
    // the mechanism and returns the mechanism object.
    mechanism_ = getMechanism();

    // check, if such a mechanism is supported by the IAIKPkcs11Provider
    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception(
          "The currently selected combination of mode and padding is not supported: "
              + mode_ + "/" + padding_);
    }

    // Runs only after a non-null mechanism with its parameters has been set.
    initialize();
  }

}
