package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;

/**
 * This is the implementation of the RandomSpi as PKCS#11 RandomSpi. This provider
 * uses a token to generate an initial random seed for a (software) secure random generator
 * from which it receives the randomness.
 *
 * @see PKCS11RandomSpi
 */
public class PKCS11SeededRandomSpi extends PKCS11RandomSpi {

  /**
   * Debug pkcs11 provider.
   */
  private static final boolean DEBUG = false;

  /**
   * The number of initial seed bytes to be retrieved from the token.
   */
  protected static final int INITIAL_SEED_BYTES = 128;

  /**
   * If this RNG is seeded.
   */
  protected boolean isSeeded_;

  /**
   * Create the SecureRandomSpi for the default provider.
   * If there is no default provider, an IAIKPkcs11Exception is thrown.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11SeededRandomSpi () throws IAIKPkcs11Exception {
    super();
  }

  /**
   * Create the SecureRandomSpi for a specific provider.
   * If there is no provider instance, an IAIKPkcs11Exception is thrown.
   *
   * @param  tokenManager The token manager to interface PKCS#11 tokens.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11SeededRandomSpi (TokenManager tokenManager) throws IAIKPkcs11Exception {
    super(tokenManager);
  }

  /**
   * Seeds the underlying generator if not yet done and reads random bytes from it.
   * @param arrayToFill The array to fill.
   * @exception IAIKPkcs11Exception if this SecureRandom could not calculate the random bytes.
   * @exception NullPointerException if the arrayToFill is null
   */
  protected void engineNextBytes (byte[] arrayToFill) throws IAIKPkcs11Exception {
    if (arrayToFill == null) {
      throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    }

    // Seeding is lazy, so the token is contacted only on first use, not at construction.
    if (!isSeeded_) {
      initializeSeed();
    }
    // After seeding, every byte comes from the software generator; the token is never asked again.
    softwareDelegate_.nextBytes(arrayToFill);
  }

  /**
   * Simply calls setSeed of the underlying generator.
   *
   * @param seedBytes the seed for the random number generator
   * @exception NullPointerException if seedBytes is null
   */
  protected void engineSetSeed (byte[] seedBytes) throws IAIKPkcs11Exception {
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }

    // The initial token seed is applied first, so a caller's seed can only add to it and never
    // replace it.
    if (!isSeeded_) {
      initializeSeed();
    }
    softwareDelegate_.setSeed(seedBytes);
  }

  /**
   * Get the number of initial seed bytes to be retrieved from the token.
   *
   * @return The number of initial seed bytes to be retrieved from the token.
   */
  protected int getInitialSeedByteNumber () {
    return INITIAL_SEED_BYTES;
  }

  /**
   * Initialize the seed.
   * @exception IAIKPkcs11Exception if this SecureRandom could not be seeded.
   */
  protected void initializeSeed () {
    int numInitialSeedBytes = getInitialSeedByteNumber();
    // When the token has an RNG, initialize did not create a delegate, so it is created here.
    if (softwareDelegate_ == null) {
      try {
        initializeSoftwareDelegate();
      }
      catch (GeneralSecurityException ex) {
        throw new IAIKPkcs11Exception("Could not initialize software delegate secure random: " + ex);
      }
    }

    byte[] initialSeedBytes;
    if (useSoftwareDelegation_) {
      // Without a token RNG, the delegate seeds itself from its own generateSeed.
      initialSeedBytes = softwareDelegate_.generateSeed(numInitialSeedBytes);
    }
    else {
      if (!pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }

      try {
        try {
          // 128 bytes are read from the token by default; subclasses can change this through
          // getInitialSeedByteNumber.
          initialSeedBytes = session_.generateRandom(numInitialSeedBytes);
        }
        catch (TokenException ex) {
          // maybe not authorized, so make session authorized and try again
          if (ex instanceof PKCS11Exception) {
            if (((PKCS11Exception)ex).getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
              throw new IAIKPkcs11Exception(ex.toString());
            }
            try {
              tokenManager_.makeAuthorizedSession(session_, null);
              initialSeedBytes = session_.generateRandom(numInitialSeedBytes);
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
    softwareDelegate_.setSeed(initialSeedBytes);

    // The flag is set only after setSeed succeeds, so a failed attempt is retried on the next
    // call.
    isSeeded_ = true;
  }

}
