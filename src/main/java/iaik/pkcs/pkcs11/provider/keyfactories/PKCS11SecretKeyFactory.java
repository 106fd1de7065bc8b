/*
 * Routes each secret key factory request to token-backed hooks that subclasses implement when
 * given a PKCS11KeySpec or an IAIKPKCS11Key, and otherwise to a software secret key factory
 * fetched lazily from a delegate provider. Token work runs in session_, which
 * initializePkcs11Operation obtains from the token manager named by pkcs11KeySpec_. A subclass
 * therefore sets that field first and later calls finalizePkcs11Operation to give the session
 * back. A session still held when the object is collected is disposed in finalize.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public abstract class PKCS11SecretKeyFactory extends SecretKeyFactorySpi implements PKCS11EngineClass {

  private static final boolean DEBUG = false;
  
  protected TokenManager tokenManager_;
  
  /**
   * Session of the current token operation, obtained from and disposed through tokenManager_; null
   * when none is held.
   */
  protected Session session_;
  
  protected boolean pkcs11OperationInitialized_;
  
  /**
   * Spec of the current token operation; initializeSession throws if it is still null.
   */
  protected PKCS11KeySpec pkcs11KeySpec_;
  
  /**
   * Created on the first request that is not token-backed and reused afterwards.
   */
  protected javax.crypto.SecretKeyFactory softwareDelegate_;

  public PKCS11SecretKeyFactory() {
    pkcs11OperationInitialized_ = false;
  }
  

  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    SecretKey secret;
    
    if (keySpec instanceof PKCS11KeySpec) {
      secret = pkcs11GenerateSecret(keySpec);
    } else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      secret = softwareDelegate_.generateSecret(keySpec);
    }
    
    return secret;
  }

  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    KeySpec keySpecObj;
    
    if (key instanceof IAIKPKCS11Key) {
      keySpecObj = pkcs11GetKeySpec(key, keySpec);
    } else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      keySpecObj = softwareDelegate_.getKeySpec(key, keySpec);
    }
    
    return keySpecObj;
  }

  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    SecretKey translatedKey;
    
    if (key instanceof IAIKPKCS11Key) {
      translatedKey = pkcs11TranslateKey(key);
    } else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }
      translatedKey = softwareDelegate_.translateKey(key);
    }
    
    return translatedKey;
  }
  
  protected void finalize() throws Throwable {
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    
    super.finalize();
  }


  /**
   * session_ is cleared after disposal, so neither a later initializeSession nor finalize hands
   * the same session back twice.
   */
  protected void finalizePkcs11Operation() {
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;
  }
  
  
  protected abstract String getSoftwareDelegateAlgorithm();


  protected void initializePkcs11Operation() {
    initializeSession();
    pkcs11OperationInitialized_ = true;
  }

  /**
   * tokenManager_ is switched to the spec's manager before the second check because
   * isSessionAppropriate compares against the token of tokenManager_. Example: a held read-only
   * session with a spec asking for read/write fails the first check and is disposed, and
   * getSession(true) then fetches a new one. A session that fits is kept as is.
   */
  protected void initializeSession() {
    if (pkcs11KeySpec_ != null) {
      try {
        // A held session of another token manager, or one that does not fit the spec, goes back to
        // the token manager it came from.
        if ((session_ != null) && ((tokenManager_ != pkcs11KeySpec_.getTokenManager())
            || !isSessionAppropriate(session_, pkcs11KeySpec_))) {
          finalizePkcs11Operation();
        }
        tokenManager_ = pkcs11KeySpec_.getTokenManager();
        if (!isSessionAppropriate(session_, pkcs11KeySpec_)) {
          // A session that does not fit was given back above, so a new one is opened.
          if (session_ == null) {
            session_ = pkcs11KeySpec_.isUseROSession() ? tokenManager_.getSession(false) : tokenManager_.getSession(true);
          }
          if (pkcs11KeySpec_.isUseUserSession()) {
            tokenManager_.makeAuthorizedSession(session_, null);
          }
        }

      } catch (TokenException ex) {
        // Token errors leave as the unchecked IAIKPkcs11Exception, keeping only the original
        // exception's text.
        throw new IAIKPkcs11Exception(ex.toString());
      }
    } else {
      throw new IAIKPkcs11Exception("Key factory is not initialized properly. The key spec is not set appropriately.");
    }
  }
  
  
  protected void initializeSoftwareDelegate() {
    DelegateProvider delegate;
    
    // While tokenManager_ is still null, the global delegate provider is used instead.
    if (tokenManager_ != null) {
      delegate = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegate = IAIKPkcs11.getGlobalDelegateProvider();
    }
    
    String algorithmName = getSoftwareDelegateAlgorithm();
    softwareDelegate_ = delegate.getSecretKeyFactory(algorithmName);
    
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate secret key factory engine for " + algorithmName);
    }
  }


  /**
   * True only when both arguments are non-null, the session's token equals the token of
   * tokenManager_, its read/write flag is the opposite of the read-only choice and its login state
   * matches the user choice. For example, RW_USER_FUNCTIONS fits useROSession false with
   * useUserSession true, but not with useUserSession false.
   */
  protected boolean isSessionAppropriate(Session session, PKCS11KeySpec pkcs11KeySpec) throws TokenException {
    boolean sessionAppropriate = false;
    
    if ((session != null) && (pkcs11KeySpec != null)) {
      SessionInfo sessionInfo = session.getSessionInfo();
      Token token = session.getToken();
      State sessionState = sessionInfo.getState();
      boolean isUserSession = sessionState.equals(State.RO_USER_FUNCTIONS) || sessionState.equals(State.RW_USER_FUNCTIONS);
      
      sessionAppropriate = token.equals(tokenManager_.getToken()) &&
                     (sessionInfo.isRwSession() != pkcs11KeySpec.isUseROSession()) &&
                     (isUserSession == pkcs11KeySpec.isUseUserSession());
    }
                    
    return sessionAppropriate;
  }
  
  /**
   * No capability is checked; every token manager is reported as supported.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    return true;
  }

  protected abstract SecretKey pkcs11GenerateSecret(KeySpec keySpec) throws InvalidKeySpecException;

  protected abstract KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException;

  protected abstract SecretKey pkcs11TranslateKey(SecretKey key) throws InvalidKeyException;

}
