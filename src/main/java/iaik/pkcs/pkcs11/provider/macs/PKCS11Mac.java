/*
 * Computes MACs on a PKCS#11 token through its sign operation. Keys not belonging to this provider
 * go to a software MAC obtained from a delegate provider, and each engine method branches on the
 * routing flag that engineInit sets. For token keys, init opens an authorized session from the
 * key's token manager and calls signInit. Update holds back the first chunk and switches to
 * signUpdate once a second one arrives. doFinal either signs the lone chunk or calls signFinal,
 * then returns the session, and the next update or doFinal starts a fresh token operation with the
 * same key. Subclasses supply the mechanism, the algorithm name and the MAC length.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

public abstract class PKCS11Mac
    extends MacSpi
    implements PKCS11EngineClass {

  private final static boolean DEBUG = false;

  /**
   * Session carrying the running sign operation; it is null once finalizePkcs11Operation has
   * returned it to the token manager.
   */
  protected Session session_;

  /**
   * Set from the key in initializeSession; until then initializeSoftwareDelegate uses the global
   * delegate provider.
   */
  protected TokenManager tokenManager_;

  protected IAIKPKCS11SecretKey key_;

  protected SecretKey keyObject_;

  /**
   * Set by the first successful token init and not cleared by reset or doFinal, so later updates
   * restart the operation instead of failing.
   */
  protected boolean initialized_;

  /**
   * True between signInit and the end of the operation; update and doFinal check it so they can
   * start a new operation lazily.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * True once signUpdate has been sent in the current operation, which makes doFinal end with
   * signFinal.
   */
  protected boolean updateUsed_;

  /**
   * First input chunk, held back so that input arriving in a single piece can be MACed with one
   * sign call.
   */
  protected byte[] buffer_;

  protected boolean currentKeyIsSoftwareKey_;

  protected Mac softwareDelegate_;

  protected Mechanism[] usedMechanisms_;

  /**
   * Built lazily and cached; it holds one row per used mechanism, and here that single row asks
   * for both sign and verify support.
   */
  protected MechanismInfo[][] usedMechanismInfos_;


  protected PKCS11Mac() {
  }


  protected void checkKeyObject(Key keyObject)
      throws InvalidKeyException {
    // A null object raises NullPointerException; a token object that is not a secret key raises
    // InvalidKeyException.
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside "
          + "IAIKPKCS11SecretKey must be of type SecretKey");
    }
  }


  /**
   * Method engineDoFinal
   *
   * @return a <code>byte[]</code> value
   *
   * @exception IllegalStateException
   *
   * @see javax.crypto.MacSpi#engineDoFinal()
   */
  protected byte[] engineDoFinal() throws IllegalStateException {
    // The delegation switch is read again on every call, so disabling it after a software key was
    // set makes each later call on that key throw.
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        return softwareDelegate_.doFinal();
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key "
            + "of this provider, but software delegation is disabled.");
      }
    } else {
      return pkcs11DoFinal();
    }
  }


  /**
   * Method engineGetMacLength
   *
   * @return an <code>int</code> value
   *
   * @see javax.crypto.MacSpi#engineGetMacLength()
   */
  protected int engineGetMacLength() {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        return softwareDelegate_.getMacLength();
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key "
            + "of this provider, but software delegation is disabled.");
      }
    } else {
      // For token keys the length is the subclass constant, and no token call is made.
      return pkcs11GetMacLength();
    }
  }


  /**
   * Method engineInit
   *
   * @param key a <code>Key</code> value
   * @param params an <code>AlgorithmParameterSpec</code> value
   *
   * @exception InvalidKeyException
   * @exception InvalidAlgorithmParameterException
   *
   * @see javax.crypto.MacSpi#engineInit(java.security.Key, AlgorithmParameterSpec)
   */
  protected void engineInit(java.security.Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    // Any unfinished token operation is ended and its session released before the new key is
    // taken, whichever branch follows.
    pkcs11Reset();
    if (key instanceof IAIKPKCS11Key) {
      pkcs11Init(key, params);
      // The routing flag changes only after init succeeds, so a failed init leaves the previous
      // routing in place.
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // The delegate is created once and reused for later software keys.
        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }
        softwareDelegate_.init(key, params);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException("The current key is not a key "
            + "of this provider, but software delegation is disabled.");
      }
    }
  }


  /**
   * Method engineReset
   *
   * @see javax.crypto.MacSpi#engineReset()
   */
  protected void engineReset() {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.reset();
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key "
            + "of this provider, but software delegation is disabled.");
      }
    } else {
      // For token keys, reset ends the operation and releases the session; the key stays set and
      // the next update starts over.
      pkcs11Reset();
    }
  }


  /**
   * Method engineUpdate
   *
   * @param input a <code>byte</code> value
   *
   * @exception IllegalStateException
   *
   * @see javax.crypto.MacSpi#engineUpdate(byte)
   */
  protected void engineUpdate(byte input)
      throws IllegalStateException {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.update(input);
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key "
            + "of this provider, but software delegation is disabled.");
      }
    } else {
      pkcs11Update(input);
    }
  }


  /**
   * Method engineUpdate
   *
   * @param input an array of <code>byte</code>s
   * @param offset an <code>int</code> value
   * @param length an <code>int</code> value
   *
   * @exception IllegalStateException
   *
   * @see javax.crypto.MacSpi#engineUpdate(byte[], int, int)
   */
  protected void engineUpdate(byte[] input, int offset, int length)
      throws IllegalStateException {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.update(input, offset, length);
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key "
            + "of this provider, but software delegation is disabled.");
      }
    } else {
      pkcs11Update(input, offset, length);
    }
  }


  /**
   * Override of Object.finalize() to dispose the open PKCS#11 session.
   *
   * @exception Throwable if anything goes wrong while finalizing this
   *              instance.
   */
  protected void finalize() throws Throwable {
    // Ends an operation that was never finished and returns its session to the token manager.
    pkcs11Reset();
    super.finalize();
  }


  protected void finalizePkcs11Operation() {
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    // Clearing the field makes initializeSession fetch a new session for the next operation.
    session_ = null;
  }


  protected abstract String getAlgorithmName();


  protected abstract Mechanism getMechanism();


  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      MechanismInfo signatureInfo = new MechanismInfo();
      signatureInfo.setSign(true);
      MechanismInfo verifyInfo = new MechanismInfo();
      verifyInfo.setVerify(true);
      usedMechanismInfos_ = new MechanismInfo[][] {{signatureInfo, verifyInfo}};
    }
    return usedMechanismInfos_;
  }


  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // Built from getMechanism on first use and cached afterwards.
      usedMechanisms_ = new Mechanism[] {getMechanism()};
    }
    return usedMechanisms_;
  }


  protected void initialize()
      throws InvalidAlgorithmParameterException,
      InvalidKeyException {
    try {
      initializePkcs11Operation();
    } catch (TokenException ex) {
      // The session taken for the failed signInit is given back before the error surfaces as
      // InvalidKeyException.
      finalizePkcs11Operation();
      throw new InvalidKeyException(ex.toString());
    }

    initialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }


  protected void initializePkcs11Operation() throws TokenException {
    initializeSession();

    session_.signInit(getMechanism(), key_.getKeyObject());
    pkcs11OperationInitialized_ = true;

    updateUsed_ = false;
    buffer_ = null;
  }


  protected void initializeSession() {
    // The token manager is always taken from the current key, so a key from another token switches
    // managers.
    tokenManager_ = key_.getTokenManager();
    try {
      // A held session is reused; in either case it is authorized before signInit runs.
      if (session_ == null) {
        session_ = tokenManager_.getSession(false /* not read-only */);
      }
      tokenManager_.makeAuthorizedSession(session_, null);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }


  protected void initializeSoftwareDelegate() {
    DelegateProvider delegateProvider = null;
    // tokenManager_ is set only once a token key has been initialized; before that the global
    // delegate provider supplies the software MAC.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algorithmName = getAlgorithmName();
    softwareDelegate_ = delegateProvider.getMac(algorithmName);
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate MAC engine for "
          + algorithmName);
    }
  }


  public boolean isSupportedBy(TokenManager tokenManager) {
    // A TokenException from the query leaves the result false.
    boolean result = false;
    try {
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    } catch (TokenException ex) {
    }
    return result;
  }


  protected byte[] pkcs11DoFinal() throws IllegalStateException {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialzed");
    }

    // After an earlier doFinal or reset, the operation is restarted here with the same key and
    // mechanism.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 "
            + "signature for next operation: " + ex.toString());
      }
    }

    byte[] mac = null;
    try {
      // update(a) then doFinal sends sign(a) in one call; update(a), update(b) then doFinal sends
      // signUpdate(a), signUpdate(b) and signFinal; doFinal with no update calls signFinal with no
      // data.
      if (updateUsed_ || (buffer_ == null)) {
        mac = session_.signFinal();
      } else {
        mac = session_.sign(buffer_);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    } finally {
      // The session is returned even when signing fails, so the next call starts from a clean
      // operation.
      finalizePkcs11Operation();
    }
    return mac;
  }


  protected abstract int pkcs11GetMacLength();


  protected void pkcs11Init(java.security.Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    // This class does not use params; a subclass that needs them reads them before calling here.
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException("key must be of type "
          + "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }

    key_ = (IAIKPKCS11SecretKey) key;
    keyObject_ = (SecretKey) key_.getKeyObject();
    checkKeyObject(keyObject_);

    initialize();
  }


  protected void pkcs11Reset() {
    // Ends an operation still in progress, so its session goes back to the pool idle; the next
    // update or doFinal starts a new one.
    if (pkcs11OperationInitialized_) {
      try {
        session_.signFinal();
      } catch (TokenException ex) {
        // a failed signFinal ends the operation as well
      }
    }
    // This also releases a session held without a running operation, as when authorization failed
    // after the session was obtained.
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    updateUsed_ = false;
    buffer_ = null;
  }


  protected void pkcs11Update(byte input)
      throws IllegalStateException {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialized!");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 "
            + "signature for next operation: " + ex.toString());
      }
    }

    byte[] data = new byte[1];
    data[0] = input;
    // Only the first chunk of an operation is buffered; a second chunk flushes the buffer with
    // signUpdate and then sends itself, and every later chunk goes straight to signUpdate.
    if (updateUsed_ || (buffer_ != null)) {
      try {
        if (buffer_ != null) {
          session_.signUpdate(buffer_);
          buffer_ = null;
        }
        session_.signUpdate(data);
        updateUsed_ = true;
      } catch (TokenException ex) {
        // On error the session is returned, and the next update restarts the token operation from
        // scratch, dropping the earlier input.
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    } else {
      buffer_ = data;
    }
  }


  protected void pkcs11Update(byte[] input, int offset, int length)
      throws IllegalStateException {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialized!");
    }

    if (input == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    // Only the upper bound is checked here; a negative length fails in the array allocation below
    // and a negative offset fails in System.arraycopy.
    if ((offset + length) > input.length) {
      throw new IllegalArgumentException("Arguments must satisfy "
          + "((offset + length) <= data.length).");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 "
            + "signature for next operation: " + ex.toString());
      }
    }

    // copied, as buffer_ may hold it until the next update or doFinal
    byte[] data = new byte[length];
    System.arraycopy(input, offset, data, 0, length);

    // Same buffering as the single-byte update.
    if (updateUsed_ || (buffer_ != null)) {
      try {
        if (buffer_ != null) {
          session_.signUpdate(buffer_);
          buffer_ = null;
        }
        session_.signUpdate(data);
        updateUsed_ = true;
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating MAC: " + ex);
      }
    } else {
      buffer_ = data;
    }
  }
}
