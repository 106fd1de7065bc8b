package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * This is the implementation of the RandomSpi as PKCS#11 RandomSpi. This provider
 * simple delegates the method calls to generate the random seed and the
 * random numbers to a token.
 *
 * @see SecureRandomSpi
 */
public class PKCS11RandomSpi extends SecureRandomSpi implements PKCS11EngineClass {

  /**
   * Debug PKCS#11 provider.
   */
  private static final boolean DEBUG = false;

  /**
   * The algorithm of the software secure random used if the token has no
   * random number generator.
   */
  protected static final String SOFTWARE_SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

  /**
   * The TokenManager to interface the PKCS#11 tokens.
   */
  protected TokenManager tokenManager_;

  /**
   * The session to generate the random numbers.
   */
  protected Session session_;

  /**
   * If PKCS#11 token operation is initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * If software delegation should be used.
   */
  protected boolean useSoftwareDelegation_;

  /**
   * The (software) delegate secure random engine.
   */
  protected SecureRandom softwareDelegate_;

  /**
   * Create the SecureRandomSpi for the default provider.
   * If there is no default provider, an IAIKPkcs11Exception is thrown.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11RandomSpi () throws IAIKPkcs11Exception {
    // Instance numbering starts at 1, so a count above zero guarantees that instance 1 exists.
    if (IAIKPkcs11.getProviderInstanceCount() > 0) {
      tokenManager_ = IAIKPkcs11.getProviderInstance(1).getTokenManager();
      initialize();
    }
    else {
      throw new IAIKPkcs11Exception("No instance of IAIKPkcs11 available.");
    }
  }

  /**
   * Create the SecureRandomSpi for a specific provider.
   * If there is no provider instance, an IAIKPkcs11Exception is thrown.
   *
   * @param  tokenManager The TokenManager to interface PKCS#11 tokens.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11RandomSpi (TokenManager tokenManager) throws IAIKPkcs11Exception {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }
    tokenManager_ = tokenManager;

    initialize();
  }

  /**
   * Generates the given number of seed bytes.
   *
   * @param numBytes the number of seed bytes to generate.
   * @return         the seed bytes generated
   */
  protected byte[] engineGenerateSeed (int numBytes) {
    // Zero is allowed and yields an empty seed.
    if (numBytes < 0) {
      throw new IllegalArgumentException("Argument \"numBytes\" must be greater than or equal to zero.");
    }

    byte[] seedBytes;
    if (useSoftwareDelegation_) {
      seedBytes = softwareDelegate_.generateSeed(numBytes);
    }
    else {
      // Each call opens its own session, and the finally block below always closes it, so no
      // session outlives a single call.
      if (!pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }

      try {
        try {
          seedBytes = session_.generateRandom(numBytes);
        }
        catch (TokenException ex) {
          // maybe not authorized, so make session authorized and try again
          if (ex instanceof PKCS11Exception) {
            // Only a not-logged-in error gets one retry after login; any other token error is
            // reported as it is.
            if (((PKCS11Exception)ex).getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
              throw new IAIKPkcs11Exception(ex.toString());
            }
            try {
              // The session is logged in in place, so the retry uses the same session handle.
              tokenManager_.makeAuthorizedSession(session_, null);
              seedBytes = session_.generateRandom(numBytes);
            }
            catch (TokenException ex2) {
              // The first exception is reported, since it names the original cause better than the
              // retry failure does.
              throw new IAIKPkcs11Exception(ex.toString()); // throw the original exception
            }
          }
          else { // not a PKCS#11 exception
            throw new IAIKPkcs11Exception(ex.toString()); // simply rethrow the exception
          }
        }
      }
      finally {
        // This runs on both success and failure, so the session is disposed even when generation
        // throws.
        finalizePkcs11Operation();
      }
    }
    return seedBytes;
  }

  /**
   * Read random bytes.
   *
   * @param arrayToFill the array to be filled with the random bytes
   * @exception NullPointerException if the arrayToFill is null
   */
  protected void engineNextBytes (byte[] arrayToFill) throws IAIKPkcs11Exception {
    if (arrayToFill == null) {
      throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    }

    byte[] resultBytes;

    if (useSoftwareDelegation_) {
      softwareDelegate_.nextBytes(arrayToFill);
    }
    else {
      // The session is opened before the length check, so an empty array opens one as well and
      // gives it back at once.
      if (!pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }

      int numBytesNeeded = arrayToFill.length;
      // The token is not asked for zero bytes; an empty array is left as it is.
      if (numBytesNeeded > 0) {
        try {
          try {
            resultBytes = session_.generateRandom(numBytesNeeded);
          }
          catch (TokenException ex) {
            // maybe not authorized, so make session authorized and try again
            if (ex instanceof PKCS11Exception) {
              if (((PKCS11Exception)ex).getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
                throw new IAIKPkcs11Exception(ex.toString());
              }
              try {
                tokenManager_.makeAuthorizedSession(session_, null);
                resultBytes = session_.generateRandom(numBytesNeeded);
              }
              catch (TokenException ex2) {
                throw new IAIKPkcs11Exception(ex.toString()); // throw the original exception
              }
            }
            else { // not a PKCS#11 exception
              throw new IAIKPkcs11Exception(ex.toString()); // simply rethrow the exception
            }
          }
        }
        finally {
          finalizePkcs11Operation();
        }

        // copy the destined number of pseudo random bytes into user buffer:
        System.arraycopy(resultBytes, 0, arrayToFill, 0, numBytesNeeded);
      }
      else {
        finalizePkcs11Operation();
      }
    }
  }

  /**
   * Reseeds this random object with the given seed. The seed is mixed in
   * with the current seed. After this call, the RNG's seed will be a
   * combination of the previous seed and seed.
   *
   * <p>This method cannot be used to set the seed to a specific value. It may only be used to
   * <i>augment</i> the seed.
   *
   * @param seedBytes the seed for the random number generator. This may be appended to the key
   *        of the token itself (e.g. the smartcard).
   * @exception NullPointerException if seedBytes is null
   */
  protected void engineSetSeed (byte[] seedBytes) throws IAIKPkcs11Exception {
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }

    if (useSoftwareDelegation_) {
      softwareDelegate_.setSeed(seedBytes);
    }
    else {
      if (!pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }

      try {
        try {
          session_.seedRandom(seedBytes);
        }
        catch (TokenException ex) {
          // maybe not authorized, so make session authorized and try again
          if (ex instanceof PKCS11Exception) {
            if (((PKCS11Exception)ex).getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
              throw new IAIKPkcs11Exception(ex.toString());
            }
            try {
              tokenManager_.makeAuthorizedSession(session_, null);
              session_.seedRandom(seedBytes);
            }
            catch (TokenException ex2) {
              throw new IAIKPkcs11Exception(ex.toString()); // throw the original exception
            }
          }
          else { // not a PKCS#11 exception
            throw new IAIKPkcs11Exception(ex.toString()); // simply rethrow the exception
          }
        }
      }
      finally {
        finalizePkcs11Operation();
      }
    }
  }

  /**
   * Finalize this SecureRandom.
   * @exception IAIKPkcs11Exception if this SecureRandom could not be finalized.
   */
  protected void finalize () throws Throwable {
    // This is a fallback for a session left open.
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    super.finalize();
  }

  /**
   * Finalize this SecureRandom operation and dispose the token session.
   */
  protected void finalizePkcs11Operation () {
    // The flag is cleared first, so the next operation reopens a session even if disposal throws.
    pkcs11OperationInitialized_ = false;

    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Get the algorithm of the software delegate.
   *
   * @return the algorithm of the software delegate.
   */
  protected String getSoftwareDelegateAlgorithm () {
    return SOFTWARE_SECURE_RANDOM_ALGORITHM;
  }

  /**
   * Initialize this SecureRandom generator for the current PKCS#11 session.
   */
  protected void initialize () {
    try {
      boolean hasRNG = false;
      // A missing token counts as having no RNG, so the software generator is used instead of
      // failing.
      Token token = tokenManager_.getToken();
      if (token != null) {
        TokenInfo info = token.getTokenInfo();
        hasRNG = info.isRNG();
      }

      if (!hasRNG) {
        useSoftwareDelegation_ = true;

        initializeSoftwareDelegate();
      }
      else {
        useSoftwareDelegation_ = false;
      }
    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Could not get token info: " + ex);
    }
    catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate secure random: " + ex);
    }
  }

  /**
   * Initialize the PKCS#11 operation by opening the session.
   *
   * @exception IAIKPkcs11Exception if this SecureRandom could not be initialized for PKCS#11 funcionality.
   */
  protected void initializePkcs11Operation () {
    try {
      // The check is repeated on every operation because the token behind the manager may change
      // after construction.
      if (!tokenManager_.getToken().getTokenInfo().isRNG()) {
        throw new IAIKPkcs11Exception("The PKCS#11 token does not have a random number generator.");
      }
    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }

    initializeSession();

    pkcs11OperationInitialized_ = true;
  }

  /**
   * Initialize (open) the token session.
   *
   * @exception IAIKPkcs11Exception if this SecureRandom could not be initialized.
   */
  protected void initializeSession () {
    try {
      // An open session is reused, so repeated initialisation does not leak sessions.
      if (session_ == null) {
        // false is passed to getSession; generating random numbers needs no read-write session.
        session_ = tokenManager_.getSession(false);
      }
    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initialize the software delegate.
   *
   * @exception GeneralSecurityException If the software delegate could not be instantiated.
   */
  protected void initializeSoftwareDelegate () throws GeneralSecurityException {
    DelegateProvider delegateProvider;
    // Without a token manager the global delegate provider is used.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    }
    else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithmName = getSoftwareDelegateAlgorithm();
    softwareDelegate_ = delegateProvider.getSecureRandom(algorithmName);
    // A delegate provider that returns null for the algorithm is reported as a provider error
    // here, not as a GeneralSecurityException.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate secure random engine for " + algorithmName);
    }
  }

  /**
   * Check if this service is supported by the given token manager.
   *
   * @param  tokenManager The token manager that is checked, if it supports this service.
   * @return isSupported true if this service is supported by the token given by the
   *         given token manager.
   */
  public boolean isSupportedBy (TokenManager tokenManager) {
    boolean isSupported = false;
    try {
      Token token = tokenManager.getToken();
      if (token != null) {
        isSupported = token.getTokenInfo().isRNG();
      }
    }
    catch (TokenException ex) {
      // token info unavailable, treat as not supported
    }
    return isSupported;
  }

}
