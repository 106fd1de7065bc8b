package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class for all PKCS#11-based key pair generator implementations.
 * 
 */
public abstract class PKCS11KeyPairGenerator extends KeyPairGeneratorSpi implements PKCS11EngineClass {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  /**
   * The token manager.
   */
  protected TokenManager tokenManager_;

  /**
   * The current session to be used for key pair generation.
   */
  protected Session session_;

  /**
   * Additional information for key pair generation.
   */
  protected PKCS11KeyPairGenerationSpec keyPairGenerationSpec_;

  /**
   * Flag indicating if this key pair generator has been initialized.
   */
  protected boolean initialized_;

  /**
   * Flag indicating if a PKCS#11 operation has been initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * Mechanisms used by this KeyPairGenerator.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * Mechanism infos for the mechanisms used by this KeyPairGenerator.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Creates a new instance of PKCS11KeyPairGenerator.
   */
  protected PKCS11KeyPairGenerator() {

  }

  /**
   * Create a PKCS#11 private key object. This mechanism is used to allow subclasses to return more specialized objects.
   * 
   * @param tokenManager
   *          The token manager to be used by the return instance.
   * @param privateKey
   *          The privateKey to be wrapped.
   * @return An instance of PrivateKey.
   */
  protected IAIKPKCS11PrivateKey createPkcs11PrivateKey(TokenManager tokenManager, PrivateKey privateKey) {

    return IAIKPKCS11PrivateKey.create(tokenManager, privateKey);
  }

  /**
   * Create a PKCS#11 public key object. This mechanism is used to allow subclasses to return more specialized objects.
   * 
   * @param tokenManager
   *          The token manager to be used by the return instance.
   * @param publicKey
   *          The public key to be wrapped.
   * @return An instance of PublicKey.
   */
  protected IAIKPKCS11PublicKey createPkcs11PublicKey(TokenManager tokenManager, PublicKey publicKey) {

    return IAIKPKCS11PublicKey.create(tokenManager, publicKey);
  }

  /**
   * Returns a session still held, for example after an initialize without a generation, to the
   * token manager.
   * 
   * @exception Throwable
   *              If an exception occurs.
   */
  protected void finalize() throws Throwable {

    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    super.finalize();
  }

  /**
   * Return the last used session to the pool.
   */
  protected void finalizePkcs11Operation() {

    pkcs11OperationInitialized_ = false;

    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Generates a pair of keys.
   * 
   * @return The generated pair of keys.
   */
  public KeyPair generateKeyPair() {

    iaik.pkcs.pkcs11.objects.KeyPair keyPair = null;

    Mechanism mechanism = getMechanism();
    PrivateKey privateKeyTemplate = keyPairGenerationSpec_.getPrivateKeyTemplate();
    PublicKey publicKeyTemplate = keyPairGenerationSpec_.getPublicKeyTemplate();

    PrivateKey privateKey;
    PublicKey publicKey;

    IAIKPKCS11PrivateKey pkcs11PrivateKey = null;
    IAIKPKCS11PublicKey pkcs11PublicKey = null;

    boolean sessionTaken = false;

    // The session from initialize is used for the first call; after each generation the operation
    // is reset, so later calls fetch a fresh session here.
    if (!pkcs11OperationInitialized_) {
      initializePkcs11Operation();
    }

    try {
      keyPair = session_.generateKeyPair(mechanism, publicKeyTemplate, privateKeyTemplate);
    } catch (TokenException e) {
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(e.toString());
    }

    privateKey = keyPair.getPrivateKey();
    publicKey = keyPair.getPublicKey();

    session_.getToken();

    pkcs11PrivateKey = createPkcs11PrivateKey(tokenManager_, privateKey);

    // session objects stay bound to the session that created them
    if (!privateKey.getToken().getBooleanValue()) {
      pkcs11PrivateKey.setSession(session_);

      sessionTaken = true;
    }

    pkcs11PublicKey = createPkcs11PublicKey(tokenManager_, publicKey);

    if (!publicKey.getToken().getBooleanValue()) {
      pkcs11PublicKey.setSession(session_);

      sessionTaken = true;
    }

    // If either key took the session, it must not go back to the pool; it is only dropped from
    // this generator, and the next call acquires a new one.
    if (sessionTaken) {
      session_ = null;
      pkcs11OperationInitialized_ = false;
    } else {
      // Both keys are token objects, so the session is no longer needed and goes back to the pool.
      finalizePkcs11Operation();
    }

    return new KeyPair(pkcs11PublicKey, pkcs11PrivateKey);
  }

  /**
   * Return the mechanism used by this key pair generator.
   * 
   * @return The PKCS#11 mechanism to be used.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Return the mechanism features used by this object. By default an array with one element with the generateKeyPair
   * feature is returned. Subclasses that use multiple mechanisms with different mechanism features must override this
   * method.
   * 
   * @return An array of MechanismFeatures used by this KeyPairGenerator.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {

    // Built once and cached; subclasses with several mechanisms override this so it lines up index
    // by index with getUsedMechanisms.
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setGenerateKeyPair(true);

      usedMechanismInfos_ = new MechanismInfo[][] { { mechanismInfo } };
    }

    return usedMechanismInfos_;
  }

  /**
   * Return the mechanisms used by this object. By default an array with the mechanisms returned by the
   * {@link #getMechanism()} method is returned. Subclasses that use multiple mechanisms must override this method.
   * 
   * @return An array of Mechanisms used by this KeyPairGenerator.
   */
  protected Mechanism[] getUsedMechanisms() {

    // Cached on first use; getMechanism must therefore return the same mechanism every time.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { getMechanism() };
    }

    return usedMechanisms_;
  }

  /**
   * Initialized with keySize bits.
   * 
   * @param keySize
   *          The keySize.
   * @param random
   *          The SecureRandom.
   */
  public void initialize(int keySize, SecureRandom random) {

    // Key size alone cannot say which token, templates or session kind to use, so only the spec
    // form is accepted.
    throw new UnsupportedOperationException(
        "This method is not supported. Use initialize(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  /**
   * Initialized with a PKCS11KeyPairGenerationSpec. <code>params</code> must be an instance of type
   * <code>PKCS11KeyPairGenerationSpec</code>.
   * 
   * @param params
   *          The key generation specification.
   * @param random
   *          The SecureRandom.
   * @exception InvalidAlgorithmParameterException
   *              If the parameter did not meet the specified spec.
   */
  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {

    // A null params also ends in the exception, although its message names null as allowed.
    if (params != null && params instanceof PKCS11KeyPairGenerationSpec) {
      this.keyPairGenerationSpec_ = (PKCS11KeyPairGenerationSpec) params;
      // A session held from the last initialize goes back to its token manager, as the new spec may
      // name another token manager or session mode.
      if (session_ != null) {
        finalizePkcs11Operation();
      }
      this.tokenManager_ = keyPairGenerationSpec_.getTokenManager();
      // A session is acquired right away, so an unusable token or failed login shows up here
      // rather than at generation.
      initializePkcs11Operation();
      initialized_ = true;
    } else {
      throw new InvalidAlgorithmParameterException("params must be null or instance of PKCS11KeyPairGenerationSpec");
    }
  }

  /**
   * Performs the PKCS#11 part of the initialization.
   */
  protected void initializePkcs11Operation() {

    initializeSession();

    pkcs11OperationInitialized_ = true;
  }

  /**
   * Acquires and initializes the session.
   */
  protected void initializeSession() {

    try {
      // A session is taken only when none is held.
      if (session_ == null) {
        // getSession(false) for a read-only session, getSession(true) for read-write.
        session_ = keyPairGenerationSpec_.isUseROSession() ? tokenManager_.getSession(false) : tokenManager_
            .getSession(true);
      }

      if (keyPairGenerationSpec_.isUseUserSession()) {
        // Called for each session taken when the spec asks for a user session.
        tokenManager_.makeAuthorizedSession(session_, null);
      }
    } catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Test if all requirements of this key pair generator are supported by the given token manager.
   * 
   * @param tokenManager
   *          The token manager to be tested.
   * @return <code>true</code> If this key pair generator can be used with the given token manager. <code>false</code>
   *         otherwise.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {

    // A token error while asking about mechanisms counts as not supported instead of propagating.
    boolean ret = true;

    try {
      ret = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } catch (TokenException e) {
      ret = false;
    }

    return ret;
  }
}
