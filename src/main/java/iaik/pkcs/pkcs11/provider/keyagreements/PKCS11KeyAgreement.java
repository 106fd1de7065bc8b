package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Base class for PKCS#11 Key Agreement algorithms.
 * 
 */
public abstract class PKCS11KeyAgreement extends KeyAgreementSpi 
  implements PKCS11EngineClass
{

  private static final boolean DEBUG = false;

  /**
   * The TokenManager to use.
   */
  protected TokenManager tokenManager_;

  /**
   * The PKCS#11 session to use.
   */
  protected Session session_;

  /**
   * The key agreement specification to use.
   */
  protected PKCS11KeyAgreementSpec keyAgreementSpec_;

  /**
   * Flag signaling whether the PKCS11KeyAgreementSpec has been set by an initialization.
   */
  protected boolean keyAgreementSpecChanged_;

  /**
   * Flag signaling whether the key agreement instance has been initialized.
   */
  protected boolean initialized_;

  /**
   * Flag signaling whether the PKCS#11 operation has been initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * The first init key.
   */
  protected IAIKPKCS11Key initKey_;

  /**
   * The key object from the first init key.
   */
  protected Key initKeyObject_;

  /**
   * The other party's phase key.
   */
  protected IAIKPKCS11Key phaseKey_;

  /**
   * The key object from the phase key.
   */
  protected Key phaseKeyObject_;

  /**
   * The key that has been derived during the key agreement.
   */
  protected IAIKPKCS11SecretKey agreedKey_;

  /**
   * Flag signaling whether the current operation is done in software only.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * The software delegation engine used in a software operation.
   */
  protected KeyAgreement softwareDelegate_;

  /**
   * cached used mechanisms.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * cached mechanism features.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Checks if the given key object is suitable as init key.
   * 
   * @param keyObject
   *          the key object to check.
   * @exception InvalidKeyException
   *              if the key object is not suitable.
   */
  protected abstract void checkInitKeyObject(Key keyObject) throws InvalidKeyException;

  /**
   * Checks if the given key object is suitable as phase key.
   * 
   * @param keyObject
   *          the key object to check.
   * @exception InvalidKeyException
   *              if the key object is not suitable.
   */
  protected abstract void checkPhaseKeyObject(Key keyObject) throws InvalidKeyException;

  /**
   * Performs the next phase of the key agreement.
   */
  protected java.security.Key engineDoPhase(final java.security.Key key, final boolean lastPhase)
    throws InvalidKeyException, IllegalStateException
  {
    // Each engine call goes through currentKeyIsSoftwareKey_, which the last engineInit set; if no
    // engineInit has run, the flag is false and the PKCS#11 path is taken.
    java.security.Key result;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // Software delegation is checked again here, not only at init, so switching it off after
        // init makes this call fail.
        result = softwareDelegate_.doPhase(key, lastPhase);
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    } else {
      result = pkcs11DoPhase(key, lastPhase);
    }
    return result;
  }

  /**
   * Generates the shared secret, and returns it as a byte array.
   */
  protected byte[] engineGenerateSecret() throws IllegalStateException
  {
    byte[] result;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = softwareDelegate_.generateSecret();
      } else {
        // This and the byte-buffer variant throw IAIKPkcs11Exception, not InvalidKeyException,
        // because their signatures do not declare InvalidKeyException.
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    } else {
      result = pkcs11GenerateSecret();
    }
    return result;
  }

  /**
   * Generates the shared secret, and returns it as a secret key object.
   */
  protected SecretKey engineGenerateSecret(final String algorithm) throws IllegalStateException, NoSuchAlgorithmException,
    InvalidKeyException
  {
    SecretKey result;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = softwareDelegate_.generateSecret(algorithm);
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    } else {
      result = pkcs11GenerateSecret(algorithm);
    }
    return result;
  }

  /**
   * Generates the shared secret, and places it into the provided buffer.
   */
  protected int engineGenerateSecret(final byte[] sharedSecret, final int offset) throws IllegalStateException,
    ShortBufferException
  {
    int result;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        result = softwareDelegate_.generateSecret(sharedSecret, offset);
      } else {
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    } else {
      result = pkcs11GenerateSecret(sharedSecret, offset);
    }
    return result;
  }

  /**
   * Initializes this key agreement with the given key, and random number generator.
   */
  protected void engineInit(final java.security.Key key, final SecureRandom random) throws InvalidKeyException
  {
    // Only keys of this provider go to the token; any other key, including null, goes to the
    // delegate when delegation is on.
    if (key instanceof IAIKPKCS11Key) {
      pkcs11Init(key, random);
      // The flag is set only after pkcs11Init returns, so a failed init leaves the previous mode
      // in place.
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        if (softwareDelegate_ == null) {
          // The delegate is created lazily and reused by later software inits on this instance.
          initializeSoftwareDelegate();
        }
        softwareDelegate_.init(key, random);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * Initializes this key agreement with the given key, set of algorithm parameters, and random number
   * generator.
   */
  protected void engineInit(final java.security.Key key, final AlgorithmParameterSpec spec, final SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (key instanceof IAIKPKCS11Key) {
      pkcs11Init(key, spec, random);
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }
        softwareDelegate_.init(key, spec, random);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * Extracts the value of a SecretKey object. If the value is not present or is sensitive,
   * <code>null</code> is returned.
   * 
   * @param secretKeyObject
   *          the key to extract the value from.
   * @return the value of the key or <em>null</em> if the value is not present or sensitive.
   */
  protected byte[] extractValue(final iaik.pkcs.pkcs11.objects.SecretKey secretKeyObject)
  {
    byte[] result = null;
    if (secretKeyObject == null) {
      throw new NullPointerException("Argument \"secretKeyObject\" must not be null.");
    }
    // The attribute looked up by Attribute.VALUE is cast to ByteArrayAttribute; a null entry
    // yields a null result, not an exception.
    ByteArrayAttribute valueAttr = (ByteArrayAttribute) secretKeyObject.getAttributeTable().get(
        Attribute.VALUE);
    if (valueAttr != null && valueAttr.isPresent() && !valueAttr.isSensitive()) {
      result = valueAttr.getByteArrayValue();
    }
    return result;
  }

  /** finalize this engine class. */
  protected void finalize() throws Throwable
  {
    // This is a fallback for a session not handed over or released before the engine is collected.
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    super.finalize();
  }

  /**
   * Finalizes the PKCS#11 operation.
   */
  protected void finalizePkcs11Operation()
  {
    pkcs11OperationInitialized_ = false;
    // The session goes back to the token manager and is cleared, so the next initializeSession
    // fetches a fresh one.
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Returns the name of the used algorithm.
   * 
   * @return the name of the used algorithm.
   */
  protected abstract String getAlgorithmName();

  /**
   * Returns the mechanism to use.
   * 
   * @return the mechanism to use.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Returns the features of the used mechanisms. This is used for checking if the provided token supports the
   * used features. The outer array has the same number of entries as {@link #getUsedMechanisms()}; the
   * first cell corresponds to the first mechanism, and so on. By default the single mechanism is required
   * to support key derivation.
   * 
   * @return the features being used with the corresponding mechanisms.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    // Built once and cached; a subclass that needs other features must override this method, not
    // only getMechanism.
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setDerive(true);
      usedMechanismInfos_ = new MechanismInfo[][] { { mechanismInfo } };
    }
    return usedMechanismInfos_;
  }

  /**
   * Returns an array of mechanisms that this engine uses. This method is used to check if the token chosen
   * provides the used mechanisms. By default this method returns an array with one mechanism that is returned
   * by {@link #getMechanism()};
   * 
   * @return the mechanisms used by this engine.
   */
  protected Mechanism[] getUsedMechanisms()
  {
    if (usedMechanisms_ == null) {
      // getMechanism() is called once here, so a later change in its result is not seen by
      // isSupportedBy.
      usedMechanisms_ = new Mechanism[] { getMechanism() };
    }
    return usedMechanisms_;
  }

  /**
   * Initializes the PKCS#11 operation.
   */
  protected void initializePkcs11Operation()
  {
    initializeSession();
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Initializes the session to use.
   */
  protected void initializeSession()
  {
    try {
      if (session_ == null) {
        // A read-only session is requested with false; otherwise getSession(true) asks for a
        // read-write one.
        session_ = keyAgreementSpec_.isUseROSession() ? tokenManager_.getSession(false) : tokenManager_.getSession(true);
      }
      if (keyAgreementSpec_.isUseUserSession()) {
        // This runs whenever a session is taken, so the session is authorized before any
        // derivation.
        tokenManager_.makeAuthorizedSession(session_, null);
      }
    } catch (TokenException ex) {
      // TokenException is wrapped in the unchecked IAIKPkcs11Exception because the callers'
      // signatures do not declare it.
      throw new IAIKPkcs11Exception(ex.toString());
    }

  }

  /**
   * Initializes the software delegation engine instance.
   * 
   * <p>
   * The default implementation tries to get an engine from the delegate provider.
   */
  protected void initializeSoftwareDelegate()
  {
    DelegateProvider delegateProvider;
    // The token manager is set only by a PKCS#11 init; before that, the global delegate provider
    // is used.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algorithmName = getAlgorithmName();
    softwareDelegate_ = delegateProvider.getKeyAgreement(algorithmName);
    if (softwareDelegate_ == null) {
	    throw new IAIKPkcs11Exception("Could not get delegate key agreement engine for "
          + algorithmName);
    }
  }

  /**
   * Returns <code>true</code> if the passed token manager supports all necessary mechanisms and mechanism
   * features for this algorithm.
   * 
   * @param manager
   *          the token manager in question.
   * 
   * @return <code>true</code> if the passed token manager supports the algorithm.
   */
  public boolean isSupportedBy(TokenManager manager)
  {
    boolean result;
    try {
      // A TokenException while querying the token counts as "not supported" and is not passed on.
      result = manager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } catch (TokenException ex) {
      result = false;
    }
    return result;
  }

  /**
   * Performs the next phase of the key agreement.
   */
  protected java.security.Key pkcs11DoPhase(final java.security.Key key, final boolean lastPhase)
    throws InvalidKeyException, IllegalStateException
  {
    if (!initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    }
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11Key)) {
      // A foreign key here is rejected even when software delegation is on; mixing modes inside
      // one agreement is not possible.
      throw new NullPointerException("Argument \"key\" must be of type IAIKPKCS11Key.");
    }
    phaseKey_ = (IAIKPKCS11Key) key;
    phaseKeyObject_ = phaseKey_.getKeyObject();

    checkPhaseKeyObject(phaseKeyObject_);

    Mechanism mechanism = getMechanism();
    Key template = keyAgreementSpec_.getKeyTemplate();
    Storage derivedKey;
    // The session went to the last agreed session key or back to the pool; a new one is taken.
    if (!pkcs11OperationInitialized_) {
      initializePkcs11Operation();
    }
    try {
      // Derivation uses initKeyObject_ as the base key; the phase key object is only validated
      // here and is not passed to deriveKey.
      derivedKey = session_.deriveKey(mechanism, initKeyObject_, template);
    } catch (TokenException ex) {
      // On failure the session is released; the next doPhase takes a new one.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }
    if (derivedKey instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      agreedKey_ = IAIKPKCS11SecretKey.create(tokenManager_, (iaik.pkcs.pkcs11.objects.SecretKey) derivedKey);
      // a session object lives only as long as its session, so the key takes over the session
      if (!derivedKey.getToken().getBooleanValue()) {
        agreedKey_.setSession(session_);
        session_ = null;
        // For a token object the engine keeps the session, and pkcs11OperationInitialized_ stays
        // true.
        pkcs11OperationInitialized_ = false;
      }
    } else {
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Expected a secret key, key derivation returned key: " + derivedKey);
    }

    // The result of the agreement is kept in agreedKey_ and read by generateSecret, so no
    // intermediate key is returned, even when lastPhase is false.
    return null;
  }

  /**
   * Generates the shared secret, and returns it as a byte array.
   */
  protected byte[] pkcs11GenerateSecret() throws IllegalStateException
  {
    IAIKPKCS11Key agreedKey = null;
    try {
      // The algorithm name is ignored by the PKCS#11 path, so null simply returns agreedKey_.
      agreedKey = (IAIKPKCS11SecretKey) pkcs11GenerateSecret(null);
    } catch (NoSuchAlgorithmException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    } catch (InvalidKeyException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
    iaik.pkcs.pkcs11.objects.SecretKey transferedKey = (iaik.pkcs.pkcs11.objects.SecretKey) agreedKey.getKeyObject();
    byte[] result = null;
    // The raw bytes are read only if the key is extractable and not sensitive; otherwise null is
    // returned and the secret stays on the token.
    if (transferedKey.getExtractable().getBooleanValue()
        && !transferedKey.getSensitive().getBooleanValue())
    {
      result = extractValue(transferedKey);
    }
    return result;
  }

  /**
   * Generates the shared secret, and returns it as a secret key object.
   */
  protected SecretKey pkcs11GenerateSecret(final String algorithm) throws IllegalStateException,
    NoSuchAlgorithmException, InvalidKeyException
  {
    if (!initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    }
    // agreedKey_ is cleared by each init, so generateSecret requires a doPhase after the latest
    // init.
    if (agreedKey_ == null) {
      throw new IllegalStateException("Key agreement not finished yet. Call doPhase(Key, boolean) before.");
    }
    // The same key object is returned on each call; generating a secret does not reset the
    // agreement.
    return agreedKey_;
  }

  /**
   * Generates the shared secret, and places it into the provided buffer.
   */
  protected int pkcs11GenerateSecret(final byte[] sharedSecret, final int offset) throws IllegalStateException,
    ShortBufferException
  {
    // This goes back through engineGenerateSecret, so a software-mode instance never reaches this
    // path.
    byte[] secret = engineGenerateSecret();
    // A value of -1 means the secret could not be read as bytes; the buffer is then left untouched
    // and null is allowed.
    int secretLength = -1;
    if (secret != null) {
      secretLength = secret.length;
      if (sharedSecret == null) {
        throw new NullPointerException("Argument \"sharedSecret\" must not be null.");
      }
      // For example, a 32-byte secret in a 40-byte buffer at offset 10 fails, since only 30 bytes
      // are free.
      if (secretLength > sharedSecret.length - offset) {
        throw new ShortBufferException("Buffer too small. Bytes"
            + " available: " + (sharedSecret.length - offset) + ", bytes needed: " + secretLength);
      }
      System.arraycopy(secret, 0, sharedSecret, offset, secretLength);
    }

    return secretLength;
  }

  /**
   * Initializes this key agreement with the given key, and random number generator.
   */
  protected void pkcs11Init(final java.security.Key key, final SecureRandom random) throws InvalidKeyException
  {
    // Only the spec-based init is supported because the token manager and key template come from
    // PKCS11KeyAgreementSpec.
    throw new UnsupportedOperationException(
        "This method is not supported. Use engineInit(Key, AlgorithmParameterSpec, SecureRandom) instead.");
  }

  /**
   * Initializes this key agreement with the given key, set of algorithm parameters, and random number
   * generator.
   */
  protected void pkcs11Init(final java.security.Key key, final AlgorithmParameterSpec spec, final SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new NullPointerException("Argument \"key\" must be of type IAIKPKCS11Key.");
    }
    // In spite of the message, a null spec is rejected too.
    if (spec == null || !(spec instanceof PKCS11KeyAgreementSpec)) {
      throw new InvalidAlgorithmParameterException("params must be null or instance of PKCS11KeyAgreementSpec");
    }
    initKey_ = (IAIKPKCS11Key) key;
    Key initKeyObject = initKey_.getKeyObject();

    checkInitKeyObject(initKeyObject);

    initKeyObject_ = initKeyObject;
    keyAgreementSpec_ = (PKCS11KeyAgreementSpec) spec;
    // A session held from the last init goes back to its token manager, as the new spec may name
    // another token manager or session mode.
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    tokenManager_ = keyAgreementSpec_.getTokenManager();
    keyAgreementSpecChanged_ = true;

    // The session is opened only after the spec and token manager are stored, because
    // initializeSession reads both.
    initializePkcs11Operation();

    initialized_ = true;
    // The previous result is cleared only after a successful init; if init throws, the old
    // agreedKey_ stays in place.
    agreedKey_ = null;
  }
}
