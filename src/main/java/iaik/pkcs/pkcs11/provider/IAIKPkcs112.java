package iaik.pkcs.pkcs11.provider;

import java.util.Properties;

/**
 * Support Implementation permitting to attach two PKCS#11 tokens.
 */
public class IAIKPkcs112 extends IAIKPkcs11
{

  /**
   * Default constructor.
   *
   * @throws IAIKPkcs11Exception If the provider cannot be initialized.
   */
  public IAIKPkcs112()
  throws IAIKPkcs11Exception
  {
    // Inherits all behaviour; only the class name differs, so each token can register under its
    // own provider class.
    super();
  } // IAIKPkcs112().

  /**
   * Constructor using the given configuration properties.
   *
   * @param properties Configuration properties to apply on the Provider during initialization.
   *
   * @throws IAIKPkcs11Exception If the provider cannot be initialized.
   */
  public IAIKPkcs112(Properties properties)
  throws IAIKPkcs11Exception
  {
    // The given properties override the defaults of the instance being created.
    super(properties);
  } // IAIKPkcs112(Properties properties).
} // > class IAIKPkcs112.
