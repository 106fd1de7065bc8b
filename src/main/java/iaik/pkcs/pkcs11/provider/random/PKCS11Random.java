package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * This is the IAIK PKCS#11 provider SecureRandom.
 */
public class PKCS11Random extends SecureRandom {

  /**
   * Debug pkcs11 provider.
   */
  private static final boolean DEBUG = false;

  /**
   * Create the SecureRandom for the first default PKCS#11 provider instance. Throws
   * an IAIKPkcs11Exception, if no instance of IAIKPkcs11 is available.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11Random () throws IAIKPkcs11Exception {
    // Both the spi and the provider come from the first registered provider instance; with none
    // registered, the spi constructor throws.
    super(new PKCS11RandomSpi(), IAIKPkcs11.getProviderInstance(1));
  }

  /**
   * Create the SecureRandom for a specific IAIK PKCS#11 Security Provider.
   *
   * @param  provider The provider to be used to get the (PKCS#11) random number generator.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11Random (IAIKPkcs11 provider) throws IAIKPkcs11Exception {
    // The spi is bound to the same provider's token manager, so random bytes come from that
    // provider's token.
    super(new PKCS11RandomSpi(provider.getTokenManager()), provider);
  }

  /**
   * Create the SecureRandom for a specific SecureRandomSpi and a specific IAIK PKCS#11 Security Provider.
   *
   * @param  spi The SecureRandomSpi to get the RNG from.
   * @param  provider The provider to be used to get the (PKCS#11) random number generator.
   * @exception IAIKPkcs11Exception if the PKCS#11 provider could not be initialized.
   */
  public PKCS11Random (SecureRandomSpi spi, IAIKPkcs11 provider) throws IAIKPkcs11Exception {
    super(spi, provider);
  }

}
