package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.parameters.RSAPkcsOaepParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Implements the main functionalities of an RSA cipher. It may easily be
 * extended by other block ciphers.
 * 
 */
public class RsaCipher extends PKCS11Cipher {

  /*
   * DEBUG for development
   */
  private static final boolean DEBUG = false;

  /**
   * The encryption algorithm.
   */
  protected final static String CIPHER_NAME = "RSA";

  /**
   * The default mode under which the cipher runs.
   */
  protected final static String DEFAULT_MODE = "ecb";

  /**
   * The default padding scheme.
   */
  protected final static String DEFAULT_PADDING = "pkcs1padding";

  /**
   * The default PKCS#11 mechanism for this type of cipher.
   */
  protected final static Mechanism DEFAULT_MECHANISM = Mechanism.RSA_PKCS;

  /**
   * PKCS#11 operation: signing and verifying.
   */
  protected final static int PKCS11_OPERATION_SIGN_VERIFY = 1;

  /**
   * PKCS#11 operation: encrypting and decrypting.
   */
  protected final static int PKCS11_OPERATION_ENCRYPT_DECRYPT = 2;

  /**
   * Hashtable for mapping mode and padding combinations to mechanisms.
   * 
   * <pre>
   * modePaddingMechanisms_ = new Hashtable(7);
   * modePaddingMechanisms_.put(&quot;ecb/nopadding&quot;, Mechanism.RSA_X_509);
   * modePaddingMechanisms_.put(&quot;ecb/pkcs1padding&quot;, Mechanism.RSA_PKCS);
   * modePaddingMechanisms_.put(&quot;ecb/oaeppadding&quot;, Mechanism.RSA_PKCS_OAEP);
   * modePaddingMechanisms_.put(&quot;ecb/oaep&quot;, Mechanism.RSA_PKCS_OAEP);
   * modePaddingMechanisms_.put(&quot;ecb/iso9796padding&quot;, Mechanism.RSA_9796);
   * modePaddingMechanisms_.put(&quot;ecb/iso9796&quot;, Mechanism.RSA_9796);
   * modePaddingMechanisms_.put(&quot;ecb/rawx509&quot;, Mechanism.RSA_X_509);
   * </pre>
   */
  protected Hashtable modePaddingMechanisms_ = getModePaddingMechanisms();

  /**
   * All supported modes. Lazily initialized by isModeSupported().
   */
  protected static Vector supportedModes_;

  /**
   * All supported paddings. Lazily initialized by isPaddingSupported().
   */
  protected static Vector supportedPaddings_;

  /**
   * Hashtable for mapping mode and padding combinations to mechanisms. Is
   * initialized by getModePaddingMechanisms().
   * 
   * <pre>
   * cipherModePaddingMechanisms = new Hashtable(7);
   * cipherModePaddingMechanisms.put(&quot;ecb/nopadding&quot;, Mechanism.RSA_X_509);
   * cipherModePaddingMechanisms.put(&quot;ecb/pkcs1padding&quot;, Mechanism.RSA_PKCS);
   * cipherModePaddingMechanisms.put(&quot;ecb/oaeppadding&quot;, Mechanism.RSA_PKCS_OAEP);
   * cipherModePaddingMechanisms.put(&quot;ecb/oaep&quot;, Mechanism.RSA_PKCS_OAEP);
   * cipherModePaddingMechanisms.put(&quot;ecb/iso9796padding&quot;, Mechanism.RSA_9796);
   * cipherModePaddingMechanisms.put(&quot;ecb/iso9796&quot;, Mechanism.RSA_9796);
   * cipherModePaddingMechanisms.put(&quot;ecb/rawx509&quot;, Mechanism.RSA_X_509);
   * </pre>
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * The operation for which this object is currently initialized.
   */
  protected int pkcs11Operation_;

  /**
   * Creates a new instance.
   */
  public RsaCipher() {
    // The defaults ecb/pkcs1padding map to RSA_PKCS through the table. modePaddingMechanisms_ is
    // already set when this body runs, because its field initializer calls the overridable
    // getModePaddingMechanisms() during construction. An override therefore runs before the
    // subclass's own fields are initialized.
    mode_ = getDefaultMode();
    padding_ = getDefaultPadding();
  }

  /**
   * A null key object raises NullPointerException. Any token key that is neither an RSA private
   * nor an RSA public key raises InvalidKeyException.
   */
  protected void checkKeyObject(final Key keyObject)
      throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException(
        "Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof RSAPrivateKey)
        && !(keyObject instanceof RSAPublicKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside "
          + "IAIKPKCS11Key must be of type RSA");
    }
  }

  /**
   * Token keys take their size from token attributes. Software RSA keys use the bit length of
   * their modulus, so a 2048-bit modulus gives 2048.
   */
  protected int engineGetKeySize(final java.security.Key key)
      throws InvalidKeyException {
    int result;
    // if key is a PKCS#11 key use our own method
    if (key instanceof IAIKPKCS11Key) {
      result = pkcs11GetKeySize(key);
    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
      result = ((java.security.interfaces.RSAPrivateKey) key).getModulus()
          .bitLength();
    } else if (key instanceof java.security.interfaces.RSAPublicKey) {
      result = ((java.security.interfaces.RSAPublicKey) key).getModulus()
          .bitLength();
    } else {
      throw new UnsupportedOperationException(
          "Cannot determine size of software key. Key is not a RSA key. "
              + "Key is of class: "
              + ((key != null) ? key.getClass().toString() : "null"));
    }

    return result;
  }

  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  protected String getDefaultMode() {
    return DEFAULT_MODE;
  }

  protected String getDefaultPadding() {
    return DEFAULT_PADDING;
  }

  /**
   * The mechanism is recomputed only after a mode or padding change. An unsupported pair caches
   * null until the next change.
   */
  protected Mechanism getMechanism() {
    // reset the mechanism if either mode or padding was changed
    if (modeChanged_ || paddingChanged_) {
      // compute mechanism and parameter for selected mode/padding combination
      try {
        mechanism_ = getMechanismForModeAndPadding();
        if (mechanism_.equals(Mechanism.RSA_PKCS_OAEP)) {
          // OAEPPadding: SHA-1, MGF1 with SHA-1 (CKG_MGF1_SHA1), no label (CKZ_DATA_SPECIFIED)
          mechanism_.setParameters(new RSAPkcsOaepParameters(Mechanism.SHA_1, 1L, 1L, null));
        }
      } catch (NoSuchAlgorithmException ex) {
        mechanism_ = null;
      }
      modeChanged_ = false;
      paddingChanged_ = false;
    }
    return mechanism_;
  }

  /**
   * The lookup key is lowercased, so every table key must be lowercase. For example, "ECB" and
   * "OAEPPadding" give "ecb/oaeppadding" and map to RSA_PKCS_OAEP.
   */
  protected Mechanism getMechanismForModeAndPadding()
    throws NoSuchAlgorithmException {
    final StringBuffer algorithmBuffer = new StringBuffer(16);
    algorithmBuffer.append(mode_);
    algorithmBuffer.append('/');
    algorithmBuffer.append(padding_);
    final String modePadding = algorithmBuffer.toString().toLowerCase();

    if (modePaddingMechanisms_.containsKey(modePadding)) {
      // A clone is returned instead of the entry itself, because the entry lives in a static table
      // shared by every instance.
      final Mechanism mechanism = (Mechanism) modePaddingMechanisms_
          .get(modePadding);
      if(mechanism != null)
        return (Mechanism) mechanism.clone();
      else
        throw new NoSuchAlgorithmException(
            "Combination of mode and padding not supported: "
                + modePadding);
    } else {
      throw new NoSuchAlgorithmException(
          "Combination of mode and padding not supported: " + modePadding);
    }
  }

  /**
   * Creates a Hashtable with all mode/padding pairs. By default this should
   * contain only as much as the cipher algorithm really supports.
   * 
   * @return A Hashtable containing all mode+padding+mechanism combinations.
   */
  protected Hashtable getModePaddingMechanisms() {
    // The table is filled in a local before it is assigned to the static field. Concurrent first
    // calls may each build one, and the last assignment wins. Aliases such as "oaep" and "iso9796"
    // map to the same mechanism as their long forms.
    if (cipherModePaddingMechansims_ == null) {
      final Hashtable cipherModePaddingMechanisms = new Hashtable(7);
      cipherModePaddingMechanisms.put("ecb/nopadding", Mechanism.RSA_X_509);
      cipherModePaddingMechanisms.put("ecb/pkcs1padding",
          Mechanism.RSA_PKCS);
      cipherModePaddingMechanisms.put("ecb/oaeppadding",
          Mechanism.RSA_PKCS_OAEP);
      cipherModePaddingMechanisms.put("ecb/oaep", Mechanism.RSA_PKCS_OAEP);
      cipherModePaddingMechanisms.put("ecb/iso9796padding",
          Mechanism.RSA_9796);
      cipherModePaddingMechanisms.put("ecb/iso9796", Mechanism.RSA_9796);
      cipherModePaddingMechanisms.put("ecb/rawx509", Mechanism.RSA_X_509);
      cipherModePaddingMechansims_ = cipherModePaddingMechanisms;
    }
    return cipherModePaddingMechansims_;
  }

  /**
   * Row i lists the features needed for the mechanism at index i of getUsedMechanisms(), so the
   * two arrays must keep the same order. RSA_PKCS and RSA_X_509 allow everything, OAEP allows only
   * encrypt, decrypt, wrap and unwrap, and ISO 9796 allows only sign and verify.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      final MechanismInfo enc = new MechanismInfo();
      enc.setEncrypt(true);
      final MechanismInfo dec = new MechanismInfo();
      dec.setDecrypt(true);
      final MechanismInfo sign = new MechanismInfo();
      sign.setSign(true);
      final MechanismInfo verify = new MechanismInfo();
      verify.setVerify(true);
      final MechanismInfo wrap = new MechanismInfo();
      wrap.setWrap(true);
      final MechanismInfo unwrap = new MechanismInfo();
      unwrap.setUnwrap(true);
      usedMechanismInfos_ = new MechanismInfo[][] {
          { enc, dec, sign, verify, wrap, unwrap },
          { enc, dec, sign, verify, wrap, unwrap }, { enc, dec, wrap, unwrap },
          { sign, verify } };
    }
    return usedMechanismInfos_;
  }

  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { Mechanism.RSA_PKCS,
          Mechanism.RSA_X_509, Mechanism.RSA_PKCS_OAEP, Mechanism.RSA_9796 };
    }
    return usedMechanisms_;
  }

  /**
   * Initializes the PKCS #11 token for the operation.
   * 
   * @exception InvalidAlgorithmParameterException
   *              invalid AlgorithmParameters
   * @exception InvalidKeyException
   *              if the token fails to initialize the operation
   */
  protected void initializePkcs11Operation()
      throws InvalidAlgorithmParameterException, InvalidKeyException {

    initializeSession();

    try {
      // Only decrypt and encrypt start a token operation here. Decryption always uses decryptInit,
      // whatever the key type.
      if (operationMode_ == Cipher.DECRYPT_MODE) {
        session_.decryptInit(mechanism_, key_.getKeyObject());
        pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
      } else if (operationMode_ == Cipher.ENCRYPT_MODE) {
        final Key pkcs11KeyObject = key_.getKeyObject();
        // Encrypting with a private key is run as a token signature. pkcs11Operation_ records this
        // so that update and final use the sign calls.
        if (pkcs11KeyObject instanceof PrivateKey) {
          session_.signInit(mechanism_, pkcs11KeyObject);
          pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
        } else {
          session_.encryptInit(mechanism_, pkcs11KeyObject);
          pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
        }
      }
    } catch (final TokenException ex) {
      // Token failures during init are reported as InvalidKeyException.
      throw new InvalidKeyException(
          "Error initializing the PKCS#11 RSA cipher: " + ex.toString());
    }

    // The flag is reset so that a following doFinal without updates takes the single-part path.
    updateUsed_ = false;
    pkcs11OperationInitialized_ = true;
  }

  /**
   * A null mode is unsupported. The match ignores case, and "ecb" is the only mode.
   */
  protected boolean isModeSupported(final String mode) {
    if (mode != null) {
      if (supportedModes_ == null) {
        final Vector modes = new Vector(1);
        modes.add("ecb");
        supportedModes_ = modes;
      }
      return supportedModes_.contains(mode.toLowerCase());
    }
    return false;
  }

  /**
   * A null padding is unsupported. The match ignores case, and the list mirrors the padding halves
   * of the mode/padding table.
   */
  protected boolean isPaddingSupported(final String padding) {
    if (padding != null) {
      if (supportedPaddings_ == null) {
        final Vector paddings = new Vector(7);
        paddings.add("nopadding");
        paddings.add("pkcs1padding");
        paddings.add("oaeppadding");
        paddings.add("oaep");
        paddings.add("iso9796padding");
        paddings.add("iso9796");
        paddings.add("rawx509");
        supportedPaddings_ = paddings;
      }
      return supportedPaddings_.contains(padding.toLowerCase());
    }
    return false;
  }

  protected byte[] pkcs11DoFinal(byte[] input,
      final int inputOffset, final int inputLength)
      throws BadPaddingException, IllegalBlockSizeException {

    // check whether initialize was called
    if (!initialized_ || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }
    if (input == null) {
      input = new byte[0];
    }
    if ((inputOffset + inputLength) > input.length) {
      throw new NullPointerException(
        "Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
    }

    // A previous doFinal finalized the token operation, so it is restarted here. This lets the
    // same cipher be reused without calling init again. On failure the operation is finalized
    // before the exception leaves.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (final InvalidKeyException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                + ex.toString());
      } catch (final InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                + ex.toString());
      }
    }

    byte[] result;

    // no update so far => process the whole input in a single call
    if (!updateUsed_) {
      byte[] decOrEncInput = null;

      // The caller's array is passed straight through only when it covers exactly the requested
      // range. Otherwise the range is copied.
      if (inputOffset == 0 && inputLength == input.length)
        // we can use input
        decOrEncInput = input;
      else {
        decOrEncInput = new byte[inputLength];
        System.arraycopy(input, inputOffset, decOrEncInput, 0,
            inputLength);
      }

      try {
        // execute cipher operation
        if (operationMode_ == Cipher.ENCRYPT_MODE) {
          // The sign branch corresponds to encrypting with a private key, as set up in
          // initializePkcs11Operation().
          if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
            result = session_.sign(decOrEncInput);
          } else {
            result = session_.encrypt(decOrEncInput);
          }
        } else if (operationMode_ == Cipher.DECRYPT_MODE) {
          result = session_.decrypt(decOrEncInput);
        } else {
          throw new UnsupportedOperationException(
            "Method only supported in state encrypt or decrypt.");
        }
      } catch (final TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
      } finally {
        // Finalizing in finally means the next call starts a fresh token operation, whether this
        // one succeeded or failed.
        finalizePkcs11Operation();
      }
    } else {
      // update was called => feed the rest via engineUpdate
      // and finish the multi-part operation.
      final byte[] part = engineUpdate(input, inputOffset, inputLength);
      // the finalization is inside try-finally to always leave
      // the cipher in a valid state
      try {
        if (operationMode_ == Cipher.ENCRYPT_MODE) {
          if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
            result = session_.signFinal();
          } else {
            result = session_.encryptFinal();
          }
        } else if (operationMode_ == Cipher.DECRYPT_MODE) {
          result = session_.decryptFinal();
        } else {
          throw new UnsupportedOperationException(
            "Method only supported in state encrypt or decrypt.");
        }
      } catch (final TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
      } finally {
        finalizePkcs11Operation();
      }
      if (part != null) {
        final byte[] all = new byte[part.length + result.length];
        System.arraycopy(part, 0, all, 0, part.length);
        System.arraycopy(result, 0, all, part.length, result.length);
        result = all;
      }
    }
    return result;
  }

  /**
   * For RSA one block equals the modulus length in bytes, independent of the input length. This
   * throws if the cipher is not initialized.
   */
  protected int pkcs11GetBlockSize() {
    return pkcs11GetOutputSize(1);
  }

  /**
   * Token private keys are sized from the byte length of their modulus attribute, and token public
   * keys from their modulus-bits attribute. Software RSA keys use the modulus bit length.
   */
  protected int pkcs11GetKeySize(final java.security.Key key)
      throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    int result = -1;
    if (key instanceof IAIKPKCS11PrivateKey) {
      final IAIKPKCS11PrivateKey iaikPkcs11Key = (IAIKPKCS11PrivateKey) key;
      final RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) iaikPkcs11Key
          .getKeyObject();
      // A 256-byte modulus gives 2048.
      result = rsaPrivateKey.getModulus().getByteArrayValue().length * 8;
    } else if (key instanceof IAIKPKCS11PublicKey) {
      final IAIKPKCS11PublicKey iaikPkcs11Key = (IAIKPKCS11PublicKey) key;
      final RSAPublicKey rsaPublicKey = (RSAPublicKey) iaikPkcs11Key
          .getKeyObject();
      // This reads the modulus-bits attribute directly, without the modulus value.
      result = rsaPublicKey.getModulusBits().getLongValue()
          .intValue();
    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
      result = ((java.security.interfaces.RSAPrivateKey) key).getModulus()
          .bitLength();
    } else if (key instanceof java.security.interfaces.RSAPublicKey) {
      result = ((java.security.interfaces.RSAPublicKey) key).getModulus()
          .bitLength();
    } else {
      throw new InvalidKeyException(
          "The provided key must be an IAIKPKCS11PrivateKey or an "
              + "IAIKPKCS11PublicKey but it is : " + key.toString());
    }
    return result;
  }

  /**
   * Output size depends only on the key, not on inputLength. A 2048-bit key gives (2048 + 7) >> 3
   * = 256, and a 1023-bit key gives 128.
   */
  protected int pkcs11GetOutputSize(final int inputLength) {
    int outputSize = -1;
    if (initialized_) {
      try {
        // key size in bits rounded up to whole bytes
        outputSize = (pkcs11GetKeySize(key_) + 7) >> 3;
      } catch (final InvalidKeyException ex) {
        throw new IAIKPkcs11Exception(ex.toString());
      }
    } else {
      throw new IAIKPkcs11Exception("Cipher object not initialized.");
    }
    return outputSize;
  }

  /**
   * Initializes this cipher with a PKCS#11 RSA key.
   * 
   * @param opmode
   *          opmode
   * @param key
   *          key
   * @param parameterSpecs
   *          parameterSpecs, must be null
   * @param random
   *          random
   * @throws InvalidAlgorithmParameterException
   *           if parameterSpecs is not null
   * @throws InvalidKeyException
   *           if the key object is not an RSA key
   */
  protected void pkcs11Init(final int opmode, final java.security.Key key,
      final AlgorithmParameterSpec parameterSpecs, final SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {

    // Marks this as a token-key init.
    currentKeyIsSoftwareKey_ = false;

    // check operation mode arg
    if ((opmode != Cipher.ENCRYPT_MODE) && (opmode != Cipher.DECRYPT_MODE)
        && (opmode != Cipher.WRAP_MODE) && (opmode != Cipher.UNWRAP_MODE)) {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
    }
    // The mode is stored before the parameter and key checks, so it stays changed even if they
    // throw.
    operationMode_ = opmode;

    // check parameters
    if (parameterSpecs != null) {
      // RSA mechanisms here take no parameters, so any non-null spec is rejected.
      throw new InvalidAlgorithmParameterException(
          "AlgorithmParameterSpec not supported: " + parameterSpecs);
    }

    // check key arg
    key_ = (IAIKPKCS11Key) key;
    // The key has already been cast to IAIKPKCS11Key, so a key of another type fails with
    // ClassCastException before this check.
    keyObject_ = key_.getKeyObject();
    checkKeyObject(keyObject_);

    // Compute the mechanism. This also sets the parameter in
    // the mechanism and returns the mechanism object.
    mechanism_ = getMechanism();
    // check, if such a mechanism is supported by the IAIKPkcs11Provider
    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception(
          "The currently selected combination of mode and padding "
              + "is not supported: " + mode_ + "/" + padding_);
    }

    initialize();
  }

  /**
   * Feeds data into the current multi-part PKCS#11 operation.
   * 
   * @param data
   *          data
   * @param offset
   *          offset
   * @param length
   *          length
   * @return the output of the token for this part, or null when signing
   */
  protected byte[] pkcs11Update(final byte[] data, final int offset,
      final int length) {

    if (!initialized_ || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if ((offset + length) > data.length) {
      throw new NullPointerException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    }

    // The token operation is started lazily on the first update after init or after a finished
    // doFinal.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (final InvalidKeyException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                + ex.toString());
      } catch (final InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                + ex.toString());
      }
    }

    // ok ready for adding data
    byte[] alignedData = null;
    // The caller's array is passed straight through only when it covers exactly the requested
    // range.
    if ((offset == 0) && (length == data.length))
      alignedData = data;
    else {
      alignedData = new byte[length];
      System.arraycopy(data, offset, alignedData, 0, length);
    }
    byte[] result = null;

    try {
      if (operationMode_ == Cipher.ENCRYPT_MODE) {
        // signUpdate produces no output, so result stays null in the private-key encrypt case.
        if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
          session_.signUpdate(alignedData);
        } else {
          result = session_.encryptUpdate(alignedData);
        }
      } else if (operationMode_ == Cipher.DECRYPT_MODE) {
        result = session_.decryptUpdate(alignedData);
      } else {
        throw new UnsupportedOperationException(
            "Method only supported in state encrypt or decrypt.");
      }
    } catch (final TokenException ex) {
      // A token error ends the operation, so the next call reinitializes it.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
    }
    // This makes the following doFinal finish with the multi-part final calls instead of a
    // single-part call.
    updateUsed_ = true;

    return result;
  }

}
