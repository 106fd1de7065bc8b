package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.Object.ObjectClass;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Common super class for all PKCS11 based ciphers.
 *
 */
public abstract class PKCS11Cipher extends CipherSpi implements PKCS11EngineClass {

  /**
   * Flag for private Debugging and testing.
   */
  private static final boolean DEBUG = false;

  /**
   * The session used for this cipher operation.
   */
  protected Session session_;

  /**
   * The TokenManager used.
   */
  protected TokenManager tokenManager_;

  /**
   * The currently set key.
   */
  protected IAIKPKCS11Key key_;

  /**
   * The currently set key object.
   */
  protected Key keyObject_;

  /**
   * The operation mode
   */
  protected int operationMode_;

  /**
   * The currently set mechanism.
   */
  protected Mechanism mechanism_ = getDefaultMechanism();

  /**
   * Flag indicating if this cipher is initialized.
   */
  protected boolean initialized_ = false;

  /**
   * Flag indicating if a PKCS#11 cipher operation is initialized.
   */
  protected boolean pkcs11OperationInitialized_ = false;

  /**
   * Flag indicating if after the last initialization update has already been
   * called.
   */
  protected boolean updateUsed_ = false;

  /**
   * Flag indicating if the current key is a software key.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * Software delegation cipher engine used, if the key is no PKCS#11 key.
   */
  protected Cipher softwareDelegate_;

  /**
   * The mode.
   */
  protected String mode_;

  /**
   * The padding.
   */
  protected String padding_;

  /**
   * The parameters, if already set.
   */
  protected AlgorithmParameters parameters_;

  /**
   * Flag indicating that the mode of this cipher was changed externally.
   */
  protected boolean modeChanged_;

  /**
   * Flag indicating that the padding of this cipher was changed externally.
   */
  protected boolean paddingChanged_;

  /**
   * The used mechanism once fetched.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The used mechanism infos once fetched.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * The output of a doFinal that did not fit the caller's buffer, for the call repeated with a
   * larger one.
   */
  protected byte[] pendingOutput_;

  /**
   * Constructor.
   */
  protected PKCS11Cipher() {
    super();
  }

  protected abstract void checkKeyObject(Key keyObject)
      throws InvalidKeyException;

  /**
   * @see CipherSpi#engineDoFinal(byte[], int, int)
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
      throws BadPaddingException,
      IllegalBlockSizeException {

    byte[] result;
    // Delegation is checked again on every call because the global setting may have been turned
    // off after init.
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      result = softwareDelegate_.doFinal(input, inputOffset, inputLength);
    } else {
      // PKCS#11
      result = pkcs11DoFinal(input, inputOffset, inputLength);
    }

    return result;
  }

  /**
   * @see CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLength,
      byte[] output, int outputOffset) throws BadPaddingException,
      IllegalBlockSizeException, ShortBufferException {

    int result;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      result = softwareDelegate_.doFinal(input, inputOffset, inputLength,
          output, outputOffset);
    } else {
      // PKCS#11
      result = pkcs11DoFinal(input, inputOffset, inputLength, output,
          outputOffset);
    }

    return result;
  }

  /**
   * @see CipherSpi#engineGetBlockSize()
   */
  protected int engineGetBlockSize() {

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      return softwareDelegate_.getBlockSize();
    } else {
      // PKCS#11
      return pkcs11GetBlockSize();
    }

  }

  /**
   * @see CipherSpi#engineGetIV()
   */
  protected byte[] engineGetIV() {

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      return softwareDelegate_.getIV();
    } else {
      // PKCS#11
      return pkcs11GetIV();
    }
  }

  /**
   * @see CipherSpi#engineGetKeySize(java.security.Key)
   */
  protected int engineGetKeySize(java.security.Key key) throws InvalidKeyException {

    int result;
    if (key instanceof IAIKPKCS11Key) {
      // PKCS#11
      result = pkcs11GetKeySize(key);
    } else if (key instanceof SecretKey) {
      // get key size from encoded value
      byte[] encoded = key.getEncoded();
      if (encoded == null) {
        throw new InvalidKeyException("Cannot determine size of software "
            + "secret key. Key encoding is null.");
      }
      // eight bits per byte
      result = encoded.length << 3;
    } else {
      throw new InvalidKeyException("Cannot determine size of software key.");
    }

    return result;
  }

  /**
   * @see CipherSpi#engineGetOutputSize(int)
   */
  protected int engineGetOutputSize(int inputLength) {

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      return softwareDelegate_.getOutputSize(inputLength);
    } else {
      // PKCS#11
      return pkcs11GetOutputSize(inputLength);
    }
  }

  /**
   * @see CipherSpi#engineGetParameters()
   */
  protected AlgorithmParameters engineGetParameters() {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      return softwareDelegate_.getParameters();
    } else {
      // PKCS#11
      return pkcs11GetParameters();
    }
  }

  /**
   * @see CipherSpi#engineInit(int, java.security.Key, AlgorithmParameters, SecureRandom)
   */
  protected void engineInit(int opmode, java.security.Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException {

    if (key instanceof IAIKPKCS11Key) {
      pkcs11Init(opmode, key, params, random);
      currentKeyIsSoftwareKey_ = false;
    } else {
      // either we have a software key or a key from an unknown provider
      // software delegation enabled?
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // The delegate is created once, for the mode and padding in effect at that time; later
        // mode or padding changes do not replace it.
        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }
        // software delegate
        softwareDelegate_.init(opmode, key, params, random);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * @see CipherSpi#engineInit(int, java.security.Key, SecureRandom)
   */
  protected void engineInit(int opmode, java.security.Key key, SecureRandom random)
      throws InvalidKeyException {

    if (key instanceof IAIKPKCS11Key) {
      // parameters of an earlier init are not this init's
      parameters_ = null;
      pkcs11Init(opmode, key, random);
      currentKeyIsSoftwareKey_ = false;
    } else {
      // either we have a software key or a key from an unknown provider
      // software delegation enabled?
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }
        // software delegate
        softwareDelegate_.init(opmode, key, random);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * @see CipherSpi#engineInit(int, java.security.Key, AlgorithmParameterSpec, SecureRandom)
   */
  protected void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {

    if (key instanceof IAIKPKCS11Key) {
      // parameters of an earlier init are not this init's
      parameters_ = null;
      pkcs11Init(opmode, key, params, random);
      currentKeyIsSoftwareKey_ = false;
    } else {
      // either we have a software key or a key from an unknown provider
      // software delegation enabled?
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // Unlike the other init methods, this flag is set before the delegate init, so a failing
        // delegate init still leaves the cipher in software mode.
        currentKeyIsSoftwareKey_ = true;
        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }
        // software delegate
        softwareDelegate_.init(opmode, key, params, random);
      } else {
        throw new InvalidKeyException("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * @see CipherSpi#engineSetMode(String)
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

    if (isModeSupported(mode)) {
      mode_ = mode;
      modeChanged_ = true;
    } else {
      throw new NoSuchAlgorithmException("Mode not supported: " + mode);
    }
  }

  /**
   * @see CipherSpi#engineSetPadding(String)
   */
  protected void engineSetPadding(String padding)
      throws NoSuchPaddingException {

    if (isPaddingSupported(padding)) {
      padding_ = padding;
      paddingChanged_ = true;
      // check if we actually support the mode/padding combination!
      if (getMechanism() == null) {
        throw new NoSuchPaddingException("Padding not supported with this mode"
            + ": " + mode_ + "/" + padding);
      }
    } else {
      throw new NoSuchPaddingException("Padding not supported: " + padding);
    }
  }

  /**
   * @see CipherSpi#engineUnwrap(byte[], String, int)
   */
  protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) throws NoSuchAlgorithmException,
      InvalidKeyException {

    java.security.Key result;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      result = softwareDelegate_.unwrap(wrappedKey, wrappedKeyAlgorithm,
          wrappedKeyType);
    } else {
      // PKCS#11
      result = pkcs11Unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    return result;
  }

  /**
   * @see CipherSpi#engineUpdate(byte[], int, int)
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {

    byte[] result;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      result = softwareDelegate_.update(input, inputOffset, inputLength);
    } else {
      // PKCS#11
      result = pkcs11Update(input, inputOffset, inputLength);
    }

    return result;
  }

  /**
   * @see CipherSpi#engineUpdate(byte[], int, int, byte[], int)
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLength,
      byte[] output, int outputOffset) throws ShortBufferException {

    int result;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      result = softwareDelegate_.update(input, inputOffset, inputLength, output,
          outputOffset);
    } else {
      // PKCS#11
      result = pkcs11Update(input, inputOffset, inputLength, output,
          outputOffset);
    }

    return result;
  }

  /**
   * @see CipherSpi#engineWrap(java.security.Key)
   */
  protected byte[] engineWrap(java.security.Key key) throws InvalidKeyException,
      IllegalBlockSizeException {

    byte[] wrapped;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      // software delegate
      wrapped = softwareDelegate_.wrap(key);
    } else {
      // PKCS#11
      wrapped = pkcs11Wrap(key);
    }

    return wrapped;
  }

  /**
   * Finalize resources and close session.
   *
   * @throws Throwable
   */
  protected void finalize() throws Throwable {
    // A session left by an unfinished operation may still run it, so it is closed, not pooled.
    if (session_ != null) {
      closeSession();
    }
    super.finalize();
  }

  /**
   * Closes the session, since PKCS#11 cannot cancel an operation that may still run on it.
   */
  protected void closeSession() {
    try {
      session_.closeSession();
    } catch (TokenException ex) {
      // the session is dropped anyway
    }
    session_ = null;
    pkcs11OperationInitialized_ = false;
  }

  /**
   * Dispose this cipher after performing the initialized operation.
   */
  protected void finalizePkcs11Operation() {
    pkcs11OperationInitialized_ = false;
    // session is disposed, too
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Gets the name of the algorithm implemented by the cipher.
   *
   * @return the algorithm name.
   */
  protected abstract String getAlgorithmName();

  /**
   * Get the default mechanism for this cipher.
   *
   * @return the default mechanism
   */
  protected abstract Mechanism getDefaultMechanism();

  /**
   * Get the full algorithm name, with mode and padding, e.g. DES/CBC/PKCS#5.
   *
   * @return the full algorithm name
   */
  protected String getFullAlgorithmName() {
    String algorithmName = getAlgorithmName();

    // Without both mode and padding only the bare algorithm name is returned, so the delegate
    // cipher uses its own defaults.
    if ((mode_ == null) || (padding_ == null)) {
      return algorithmName;
    }
    StringBuffer buffer = new StringBuffer(algorithmName.length()
        + mode_.length() + padding_.length() + 2);
    buffer.append(algorithmName);
    buffer.append('/');
    buffer.append(mode_);
    buffer.append('/');
    buffer.append(padding_);
    return buffer.toString();
  }

  /**
   * Get the PKCS#11 mechanism for this cipher.
   *
   * @return the mechanism
   */
  protected abstract Mechanism getMechanism();

  /**
   * Returns the used mechanich features to check if this cipher is supported
   * with the given token.
   *
   * @return the used mechanism features
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {

    // The features list one group for the single mechanism, and the token must support encrypt,
    // decrypt, wrap and unwrap for it.
    if (usedMechanismInfos_ == null) {
      MechanismInfo encrypt = new MechanismInfo();
      encrypt.setEncrypt(true);
      MechanismInfo decrypt = new MechanismInfo();
      decrypt.setDecrypt(true);
      MechanismInfo wrap = new MechanismInfo();
      wrap.setWrap(true);
      MechanismInfo unwrap = new MechanismInfo();
      unwrap.setUnwrap(true);

      usedMechanismInfos_ = new MechanismInfo[][] {
          new MechanismInfo[] { encrypt, decrypt, wrap, unwrap } };
    }
    return usedMechanismInfos_;
  }

  /**
   * Returns the used mechanisms of this cipher.
   *
   * @return the used mechanisms
   */
  protected Mechanism[] getUsedMechanisms() {

    // Both arrays are built once and cached, so a mechanism chosen later through mode or padding
    // changes is not reflected here.
    if (usedMechanisms_ == null) {
      // encrypt/decrypt and wrap/unwrap use the same mechanism, so one
      // entry covers all four operations
      usedMechanisms_ = new Mechanism[] { getMechanism() };
    }

    return usedMechanisms_;
  }

  protected void initialize() throws InvalidAlgorithmParameterException,
      InvalidKeyException {
    if (pkcs11OperationInitialized_) {
      closeSession();
    }
    initializePkcs11Operation();
    // The initialized flag is set only after the token operation has started, so a failed init
    // leaves the cipher unusable.
    initialized_ = true;
  }

  /**
   * Initialize the PKCS#11 session and other members for the wrapping, encrypt
   * or decrypt step.
   */
  protected void initializePkcs11Operation()
      throws InvalidAlgorithmParameterException, InvalidKeyException {

    // get an authorized session
    initializeSession();

    try {
      // set the operation mode
      if (operationMode_ == Cipher.DECRYPT_MODE) {
        // Only encrypt and decrypt start a token operation at init; wrap and unwrap pass the
        // mechanism with every call, so for them this step only gets an authorized session.
        session_.decryptInit(mechanism_, key_.getKeyObject());
      } else if (operationMode_ == Cipher.ENCRYPT_MODE) {
        session_.encryptInit(mechanism_, key_.getKeyObject());
      }
      // wrap and unwrap need no separate init call
    } catch (TokenException ex) {
      throw new InvalidKeyException("Error initializing the PKCS#11 cipher: "
          + ex.toString());
    }
    // A fresh token operation has received no update yet, so the next doFinal takes the
    // single-part path.
    updateUsed_ = false;
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Gets a new session from the TokenManager.
   */
  protected void initializeSession() {

    // a new operation drops output kept from the last one
    pendingOutput_ = null;
    try {
      // The token manager always follows the current key; a session kept from an init that failed
      // for a key of another token manager goes back to that manager.
      if ((session_ != null) && (key_.getTokenManager() != tokenManager_)) {
        tokenManager_.disposeSession(session_);
        session_ = null;
      }
      tokenManager_ = key_.getTokenManager();
      if (session_ == null) {
        session_ = tokenManager_.getSession(false);
      }
      // Authorization runs on every init, whether the session is new or reused.
      tokenManager_.makeAuthorizedSession(session_, null);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initialize the delegate cipher engine. Should be done lazily, to avoid the
   * loading of delegate providers.
   */
  protected void initializeSoftwareDelegate() {
    DelegateProvider delegate;
    // The delegate provider of the key's token is preferred; before any PKCS#11 key has been used,
    // no token manager is set and the global delegate is used.
    if (tokenManager_ != null) {
      delegate = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegate = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String fullAlgorithmName = getFullAlgorithmName();
    softwareDelegate_ = delegate.getCipher(fullAlgorithmName);

    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate cipher engine for "
          + fullAlgorithmName);
    }
  }

  /**
   * Indicates, if the given mode is supported by this cipher.
   *
   * @param mode
   *          the mode indicator String
   * @return true if the mode is supported, false otherwise.
   */
  protected abstract boolean isModeSupported(String mode);

  /**
   * Indicates, if the given padding is supported by this cipher.
   *
   * @param padding
   *          the padding indicator String
   * @return true if the padding is supported, false otherwise.
   */
  protected abstract boolean isPaddingSupported(String padding);

  /**
   * Indicates, if this cipher is supported by the given token, i.e. if the
   * token supports all the mechanisms used by this cipher.
   *
   * @param tokenManager
   *          the token manager
   * @return true if the mechanism is supported, false otherwise
   */
  public boolean isSupportedBy(TokenManager tokenManager) {

    boolean result;
    try {
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    } catch (TokenException ex) {
      result = false;
    }
    return result;
  }

  /**
   * @see CipherSpi#engineDoFinal(byte[], int, int)
   */
  protected byte[] pkcs11DoFinal(byte[] input, int inputOffset, int inputLength)
      throws BadPaddingException, IllegalBlockSizeException {

    if (!initialized_ || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if (input == null) {
      input = new byte[0];
    }

    // The length check throws NullPointerException here, while the update path throws
    // IllegalArgumentException for the same condition.
    if ((inputOffset + inputLength) > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          + "((inputOffset + inputLength) <= input.length).");
    }

    // After a previous doFinal, wrap or unwrap the session is gone, so the token operation is
    // started again with the stored mechanism, key and mode.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      }
    }

    byte[] result = null;

    // Once update has fed data into a multi-part operation, the token only accepts more update
    // calls and a final call; a single-part encrypt or decrypt would be rejected at that point.
    if (updateUsed_) {
      // an update was called before, so finish the multi-part operation
      try {
        // The remaining input goes through the update path first; its output precedes the final
        // call's bytes.
        byte[] part = pkcs11Update(input, inputOffset, inputLength);
        if (operationMode_ == Cipher.ENCRYPT_MODE) {
          result = session_.encryptFinal();
        } else if (operationMode_ == Cipher.DECRYPT_MODE) {
          result = session_.decryptFinal();
        } else {
          throw new UnsupportedOperationException("Method only supported in "
              + "state encrypt or decrypt.");
        }
        byte[] all = new byte[part.length + result.length];
        System.arraycopy(part, 0, all, 0, part.length);
        System.arraycopy(result, 0, all, part.length, result.length);
        result = all;
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
      } finally {
        // after final update this cipher is no longer usable
        finalizePkcs11Operation();
      }
    } else {
      // Without any earlier update the whole input is processed in one single-part call, which
      // also ends the token operation.
      try {
        byte[] decOrEncInput;
        if ((inputOffset == 0) && (inputLength == input.length)) {
          decOrEncInput = input;
        } else {
          decOrEncInput = new byte[inputLength];
          System.arraycopy(input, inputOffset, decOrEncInput, 0, inputLength);
        }
        if (operationMode_ == Cipher.ENCRYPT_MODE) {
          result = session_.encrypt(decOrEncInput);
        } else if (operationMode_ == Cipher.DECRYPT_MODE) {
          result = session_.decrypt(decOrEncInput);
        } else {
          throw new UnsupportedOperationException("Method only supported in "
              + "state encrypt or decrypt.");
        }
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
      } finally {
        // after final update this cipher is no longer usable
        finalizePkcs11Operation();
      }
    }

    return result;
  }

  /**
   * @see CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int pkcs11DoFinal(byte[] input, int inputOffset, int inputLength,
      byte[] output, int outputOffset) throws BadPaddingException,
      IllegalBlockSizeException, ShortBufferException {

    if (!initialized_ || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if (input == null) {
      input = new byte[0];
    }

    // output of the last call that did not fit its buffer, given to the call repeated
    byte[] result = pendingOutput_;
    pendingOutput_ = null;

    if (!pkcs11OperationInitialized_ && (result == null)) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      }
    }

    // delegate to the single buffer version and copy the result to the
    // output buffer using the specified ranges.
    if (result == null) {
      result = pkcs11DoFinal(input, inputOffset, inputLength);
    }
    // If output is null the result is computed but not copied; if result is null the following
    // length access throws a NullPointerException.
    if ((result != null) && (output != null)) {
      // The capacity check runs after the token operation has already ended, so the result is
      // kept for the call repeated with a larger buffer.
      if ((output.length - outputOffset) < result.length) {
        pendingOutput_ = result;
        throw new ShortBufferException("Output is " + result.length
            + "bytes long." + "The given buffer has only place for "
            + (output.length - outputOffset) + "bytes.");
      }
      System.arraycopy(result, 0, output, outputOffset, result.length);
    }

    return result.length;
  }

  /**
   * @see CipherSpi#engineGetBlockSize()
   */
  protected int pkcs11GetBlockSize() {
    // hook that will be called to determine the block size of the used cipher.
    // default implementation returns -1 (for unknown)
    return -1;
  }

  /**
   * @see CipherSpi#engineGetIV()
   */
  protected byte[] pkcs11GetIV() {
    // hook that will be called to determine the IV used by the used cipher.
    // default implementation returns null (for unknown)
    return null;
  }

  /**
   * @see CipherSpi#engineGetKeySize(java.security.Key)
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    // default implementation returns -1 (for unknown)
    return -1;
  }

  /**
   * @see CipherSpi#engineGetOutputSize(int)
   */
  protected int pkcs11GetOutputSize(int inputLength) {
    // default implementation returns -1 (for unknown)
    return -1;
  }

  /**
   * @see CipherSpi#engineGetParameters()
   */
  protected AlgorithmParameters pkcs11GetParameters() {

    return parameters_;
  }

  /**
   *
   * @param opmode
   *          the operation mode
   * @param key
   *          the key
   * @see CipherSpi#engineInit(int, java.security.Key, AlgorithmParameters, SecureRandom)
   */
  protected void pkcs11Init(int opmode, java.security.Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException {

    try {
      AlgorithmParameterSpec spec;
      if (params == null) {
        // no parameters: initialised as with a null spec
        spec = null;
      } else {
        // Only IV parameters are taken from AlgorithmParameters; parameters that cannot give an
        // IvParameterSpec fail as InvalidAlgorithmParameterException.
        spec = params.getParameterSpec(IvParameterSpec.class);
      }
      // The original parameters are kept so that getParameters can return them later; the
      // spec-only init path clears this field.
      parameters_ = params;
      pkcs11Init(opmode, key, spec, random);
    } catch (InvalidParameterSpecException ex) {
      throw new InvalidAlgorithmParameterException(ex.toString());
    }

  }

  /**
   *
   * @param opmode
   *          the operation mode
   * @param key
   *          the key
   * @see CipherSpi#engineInit(int, java.security.Key, SecureRandom)
   */
  protected void pkcs11Init(int opmode, java.security.Key key, SecureRandom random)
      throws InvalidKeyException {

    try {
      pkcs11Init(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException ex) {
      // parameters the cipher needs are missing
      throw new InvalidKeyException(ex.toString());
    }

  }

  /**
   *
   * Should be overridden by PKCS#11 ciphers that need initialization data.
   *
   * @param opmode
   *          the operation mode
   * @param key
   *          the key
   * @param params
   *          the parameter
   * @param random
   *          the random source
   * @throws InvalidAlgorithmParameterException
   *           if the initialization fails
   * @see CipherSpi#engineInit(int, java.security.Key, AlgorithmParameterSpec, SecureRandom)
   */
  protected void pkcs11Init(int opmode, java.security.Key key,
      AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    if ((opmode != Cipher.ENCRYPT_MODE) && (opmode != Cipher.DECRYPT_MODE)
        && (opmode != Cipher.UNWRAP_MODE) && (opmode != Cipher.WRAP_MODE)) {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
    }

    // modes/paddings might have changed, so get the matching mechanism
    mechanism_ = getMechanism();

    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception("This cipher object has not "
          + "been initialized corretly.");
    }

    operationMode_ = opmode;
    // The cast is valid because engineInit sends only IAIKPKCS11Key instances to pkcs11Init.
    key_ = (IAIKPKCS11Key) key;
    Key keyObject = key_.getKeyObject();
    // The key object is checked by the subclass before it is stored, so a rejected key leaves the
    // previous keyObject_ in place.
    checkKeyObject(keyObject);
    keyObject_ = keyObject;

    // start the PKCS#11 operation
    initialize();
  }

  /**
   * @see CipherSpi#engineUnwrap(byte[], String, int)
   */
  protected java.security.Key pkcs11Unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) throws NoSuchAlgorithmException, InvalidKeyException {

    if (!initialized_ || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if (wrappedKey == null) {
      throw new NullPointerException("Argument \"wrappedKey\" must not be "
          + "null.");
    }

    // Unwrap requires unwrap mode; the check comes before the reinit step, so a wrong mode leaves
    // no freshly acquired session open.
    if (operationMode_ != Cipher.UNWRAP_MODE) {
      throw new UnsupportedOperationException("Method only supported in "
          + "state unwrap.");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      }
    }

    GenericTemplate template;
    switch (wrappedKeyType) {
    case Cipher.PRIVATE_KEY:
      template = new GenericTemplate();
      LongAttribute classAttribute = new LongAttribute(Attribute.CLASS);
      classAttribute.setLongValue(ObjectClass.PRIVATE_KEY);
      template.addAttribute(classAttribute);
      break;
    case Cipher.PUBLIC_KEY:
      template = new GenericTemplate();
      classAttribute = new LongAttribute(Attribute.CLASS);
      classAttribute.setLongValue(ObjectClass.PUBLIC_KEY);
      template.addAttribute(classAttribute);
      break;
    case Cipher.SECRET_KEY:
      template = new GenericTemplate();
      classAttribute = new LongAttribute(Attribute.CLASS);
      classAttribute.setLongValue(ObjectClass.SECRET_KEY);
      template.addAttribute(classAttribute);
      break;
    // Any other wrapped key type leaves the template null, so the token alone decides class and
    // key type of the unwrapped object and no KEY_TYPE attribute is added.
    default:
      template = null;
    }

    if (template != null) {
      // The Java algorithm name is mapped to a PKCS#11 key type code and added next to the object
      // class, so the token creates the unwrapped key with a matching class and type.
      Long type = IAIKPKCS11Key.getAlgorithmCode(wrappedKeyAlgorithm);
      LongAttribute typeAttribute = new LongAttribute(Attribute.KEY_TYPE);
      typeAttribute.setLongValue(type);
      template.addAttribute(typeAttribute);
    }

    Key unwrappedKeyObject = null;
    try {
      unwrappedKeyObject = session_.unwrapKey(mechanism_, key_.getKeyObject(),
          wrappedKey, template);
    } catch (TokenException ex) {
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error unwrapping key: " + ex);
    }

    IAIKPKCS11Key newKey;
    // The private key branch passes the raw key object to the generic factory, while public and
    // secret keys use their type specific factories; any other object class ends the operation
    // with an InvalidKeyException.
    if (unwrappedKeyObject instanceof PrivateKey) {
      newKey = IAIKPKCS11Key.create(tokenManager_, unwrappedKeyObject);
    } else if (unwrappedKeyObject instanceof PublicKey) {
      newKey = IAIKPKCS11PublicKey.create(tokenManager_,
          (PublicKey) unwrappedKeyObject);
    } else if (unwrappedKeyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      newKey = IAIKPKCS11SecretKey.create(tokenManager_,
          (iaik.pkcs.pkcs11.objects.SecretKey) unwrappedKeyObject);
    } else {
      finalizePkcs11Operation();
      throw new InvalidKeyException("This type of PKCS#11 key cannot be "
          + "handled: " + unwrappedKeyObject);
    }

    // A token key outlives the session, so the session is released; a session key would vanish
    // with its session, so the session is handed to the new key and this cipher drops its
    // reference without disposing it.
    if (!((Storage) unwrappedKeyObject).getToken().getBooleanValue()) {
      // unwrapped key is a session key, hence it is bound to this session,
      // which is handed over to the key
      newKey.setSession(session_);
      // mark the cipher session as handed over
      session_ = null;
      // this cipher is no longer usable
      pkcs11OperationInitialized_ = false;
    } else {
      // unwrapped key is a token key, hence the session can be disposed
      finalizePkcs11Operation();
    }

    return newKey;
  }

  /**
   * @see CipherSpi#engineUpdate(byte[], int, int)
   */
  protected byte[] pkcs11Update(byte[] input, int inputOffset, int inputLength) {

    if (!initialized_ || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      }
    }

    if (input == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }

    // The sum of offset and length can overflow int and become negative; such input passes this
    // check and fails later in arraycopy.
    if ((inputOffset + inputLength) > input.length) {
      throw new IllegalArgumentException("Arguments must satisfy "
          + "((offset + length) <= data.length).");
    }

    // copy the region only if it is not the whole array
    byte[] decOrEncInput = null;
    // A copy is made only for a sub-range, because the session calls take whole arrays; for offset
    // 0 and a length equal to the array length the caller's array is passed as is.
    if ((inputOffset == 0) && (inputLength == input.length)) {
      decOrEncInput = input;
    } else {
      decOrEncInput = new byte[inputLength];
      System.arraycopy(input, inputOffset, decOrEncInput, 0, inputLength);
    }

    byte[] result = null;
    try {
      if (operationMode_ == Cipher.ENCRYPT_MODE) {
        result = session_.encryptUpdate(decOrEncInput);
      } else if (operationMode_ == Cipher.DECRYPT_MODE) {
        result = session_.decryptUpdate(decOrEncInput);
      } else {
        throw new UnsupportedOperationException("Method only supported in "
            + "state encrypt or decrypt.");
      }
    } catch (TokenException ex) {
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
    }
    // This flag makes the next doFinal finish the multi-part operation instead of starting a
    // single-part one; it is set only after a successful update call.
    updateUsed_ = true;
    return result;

  }

  /**
   * @see CipherSpi#engineUpdate(byte[], int, int, byte[], int)
   */
  protected int pkcs11Update(byte[] input, int inputOffset, int inputLength,
      byte[] output, int outputOffset) throws ShortBufferException {

    if (!initialized_ || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if (input == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }

    byte[] result = pkcs11Update(input, inputOffset, inputLength);

    if ((result != null) && (output != null)) {
      if ((output.length - outputOffset) < result.length) {
        throw new ShortBufferException("Output is " + result.length + "bytes "
            + "long." + "The given buffer has only place for "
            + (output.length - outputOffset) + "bytes.");
      }
      System.arraycopy(result, 0, output, outputOffset, result.length);
    }
    // Setting the flag again repeats what the single-buffer update has already done; it is
    // harmless.
    updateUsed_ = true;
    return result.length;
  }

  /**
   * @see CipherSpi#engineWrap(java.security.Key)
   */
  protected byte[] pkcs11Wrap(java.security.Key key) throws InvalidKeyException,
      IllegalBlockSizeException {

    if (!initialized_ || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    if (!(key instanceof IAIKPKCS11Key)) {
      throw new InvalidKeyException("Argument key must be of instance "
          + "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key.");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher"
            + " for next cipher operation: " + ex.toString());
      }
    }

    Key toBeWrappedKey = ((IAIKPKCS11Key) key).getKeyObject();
    try {
      // The mode check sits inside the try block, so when the mode is not wrap the finally block
      // still disposes the session.
      if (operationMode_ != Cipher.WRAP_MODE) {
        throw new UnsupportedOperationException("Method only supported in "
            + "state wrap.");
      }

      // The wrapping key and the key to be wrapped are both token objects; only keys of this
      // provider can be wrapped, and software keys are rejected above.
      return session_.wrapKey(mechanism_, key_.getKeyObject(),
          toBeWrappedKey);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error wrapping key: " + ex);
    } finally {
      // wrapping is last cipher operation
      finalizePkcs11Operation();
    }
  }

}
