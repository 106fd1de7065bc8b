package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * This is the implementation of the RandomSpi as PKCS#11 RandomSpi. This provider
 * simply delegates the method calls to the generate the random seed and the
 * random numbers to a token. If setSeed is called by a client and the token is
 * used, the seed will be simply ignored.
 *
 * @see PKCS11RandomSpi
 */
public class PKCS11RandomNoSetSeedSpi extends PKCS11RandomSpi {

  /**
   * Debug pkcs11 provider.
   */
  private static final boolean DEBUG = false;

  /**
   * Create the SecureRandomSpi for the default provider.
   * If there is no default provider, an IAIKPkcs11Exception is thrown.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11RandomNoSetSeedSpi () throws IAIKPkcs11Exception {
    super();
  }

  /**
   * Create the SecureRandomSpi for a specific provider.
   * If there is no provider instance, an IAIKPkcs11Exception is thrown.
   *
   * @param  tokenManager The token manager to interface PKCS#11 tokens.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11RandomNoSetSeedSpi (TokenManager tokenManager) throws IAIKPkcs11Exception {
    super(tokenManager);
  }

  /**
   * Calls setSeed of the software delegate, if software delegation is used;
   * otherwise the seed is ignored.
   *
   * @param seedBytes the seed for the random number generator
   * @exception NullPointerException if seedBytes is null
   */
  protected void engineSetSeed (byte[] seedBytes) throws IAIKPkcs11Exception {
    // The null check runs even when the seed would be ignored, so callers see the same contract as
    // the base class.
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }

    // On the token path the seed is dropped instead of being sent to the token with seedRandom.
    if (useSoftwareDelegation_) {
      softwareDelegate_.setSeed(seedBytes);
    }
  }

}
