package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This is the parent class for all PKCS#11 KeyGenerators.
 * 
 */
public abstract class PKCS11KeyGenerator extends KeyGeneratorSpi implements PKCS11EngineClass {

  private final static boolean DEBUG = false;

  /**
   * A reference to the current token manager.
   */
  protected TokenManager tokenManager_;

  /**
   * The session to use.
   */
  protected Session session_;

  /**
   * The specification for key generation.
   */
  protected PKCS11KeyGenerationSpec keyGenerationSpec_;

  /**
   * Flag whether this KeyGenerator has been initialized.
   */
  protected boolean initialized_;

  /**
   * Flag whether the PKCS#11 session and operation has been initialized resp. is ready to use.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * The Mechanism used in this KeyGenerator.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The MechanismInfos used in this KeyGenerator.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * default constructor.
   */
  protected PKCS11KeyGenerator() {
  }

  /**
   * One key per call. A token key lets the session be released; a session key takes the session
   * with it, so the next call opens a new one.
   */
  protected SecretKey engineGenerateKey() {
    // Set only by a successful engineInit(AlgorithmParameterSpec, SecureRandom).
    if (!initialized_) {
      throw new IllegalStateException("Key generator not initialized!");
    }

    iaik.pkcs.pkcs11.objects.SecretKey newSecretKey = null;

    Mechanism mechanism = getMechanism();
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = keyGenerationSpec_.getKeyTemplate();

    // first initialize the operation
    if (!pkcs11OperationInitialized_) {
      // False after the previous call or an error released the session; it is reopened with the
      // spec's settings.
      initializePkcs11Operation();
    }

    try {
      newSecretKey = (iaik.pkcs.pkcs11.objects.SecretKey) session_.generateKey(mechanism,
          keyTemplate);
    } catch (TokenException ex) {
      // Release the session on any token error; callers get the unchecked IAIKPkcs11Exception
      // instead of TokenException.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }
    IAIKPKCS11SecretKey newKey = IAIKPKCS11SecretKey.create(tokenManager_, newSecretKey);

    // a key not stored on the token keeps the session it lives in
    if (newSecretKey.getToken().getBooleanValue() == false) {
      newKey.setSession(session_);
      // Cleared without disposing, since a PKCS#11 session object lasts only as long as its
      // session.
      session_ = null;
      pkcs11OperationInitialized_ = false;
    } else {
      finalizePkcs11Operation();
    }

    return newKey;
  }

  /**
   * Key size comes from the key template, and without a spec there is no token manager, so these
   * forms always throw.
   */
  protected void engineInit(int keysize, java.security.SecureRandom random) {
    throw new UnsupportedOperationException(
        "This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  protected void engineInit(java.security.SecureRandom random) {
    throw new UnsupportedOperationException(
        "This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // The random argument is never used; the key material is generated on the token.
    if (params != null && (params instanceof PKCS11KeyGenerationSpec)) {
      keyGenerationSpec_ = (PKCS11KeyGenerationSpec) params;
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11KeyGenerationSpec");
    }

    // A session held from the last init goes back to its token manager, as the new spec may name
    // another token manager or session mode.
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    // Must come before initializePkcs11Operation, which opens the session through this manager.
    tokenManager_ = keyGenerationSpec_.getTokenManager();

    // first initialize engine
    initializePkcs11Operation();

    // Set only after the session opened, so a failed first init leaves the generator unusable.
    initialized_ = true;
  }

  /**
   * Returns a session still held, for example after an init without a generation, to the token
   * manager.
   */
  protected void finalize() throws Throwable {
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    super.finalize();
  }

  /**
   * Dispose an existing PKCS11 session and make this KeyGenerator not ready to run another
   * operation without new initialization. This method must be called to free an opened session
   * after this KeyGenerator has been installed in an engine operation and is no longer needed.
   */
  protected void finalizePkcs11Operation() {
    // Needs tokenManager_, so it works only after engineInit; the next generation then opens a new
    // session.
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Each subclass returns one fixed mechanism, used both for generation and for the support check.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Setup the MechanismInfo used in this KeyGenerator for validations of effective token
   * compatibility.
   * 
   * @return the MechanismInfo used in this KeyGenerator.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // Cached after the first call; the token must report the generate flag for the mechanism.
    if (usedMechanismInfos_ == null) {
      MechanismInfo generationFeatures = new MechanismInfo();
      generationFeatures.setGenerate(true);
      usedMechanismInfos_ = new MechanismInfo[][] { { generationFeatures } };
    }
    return usedMechanismInfos_;
  }

  /**
   * Setup the Mechanisms used in this KeyGenerator for validations of effective token compatibility.
   * 
   * @return the Mechanisms used in this KeyGenerator.
   */
  protected Mechanism[] getUsedMechanisms() {
    // Cached, so getMechanism must return the same mechanism every time.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { getMechanism() };
    }
    return usedMechanisms_;
  }

  /**
   * Initialize the PKCS#11 operation and make this KeyGenerator ready to run a new operation.
   */
  protected void initializePkcs11Operation() {
    initializeSession();
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Initialize a session according to the key generation specification. A session still held is
   * used.
   */
  protected void initializeSession() {
    try {
      // A session is taken only when none is held.
      if (session_ == null) {
        session_ = (keyGenerationSpec_.isUseROSession() ? tokenManager_.getSession(false)
            : tokenManager_.getSession(true));
      }

      // Login is requested on every call, also for a reused session.
      if (keyGenerationSpec_.isUseUserSession()) {
        tokenManager_.makeAuthorizedSession(session_, null);
      }
    } catch (TokenException ex) {
      // Wrapped as unchecked so the engine methods need not declare TokenException.
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Checks whether this KeyGenerator supports the abilities its initialization expects of a token.
   * For example, the key generation capabilities of tokens are checked. This method does not
   * detect handling capabilities of link-based mechanism parameters.
   * 
   * @param tokenManager
   *          the token manager with the available token to use.
   * @return whether the token classifies itself to support the used mechanisms of this KeyGenerator.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean result;
    try {
      // Works without engineInit; it uses only the given manager and the cached mechanism data.
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // A token error counts as not supported instead of propagating.
      result = false;
    }
    return result;
  }

}
