package iaik.pkcs.pkcs11.provider;

import java.util.Properties;

/**
 * Support Implementation permitting to attach three PKCS#11 tokens.
 */
public class IAIKPkcs113 extends IAIKPkcs11
{

  /**
   * Default constructor.
   *
   * @throws IAIKPkcs11Exception If the provider cannot be initialized.
   */
  public IAIKPkcs113()
  throws IAIKPkcs11Exception
  {
    // Inherits all behaviour; only the class name differs, which lets it be registered for a third
    // token.
    super();
  } // IAIKPkcs113().

  /**
   * Constructor using the given configuration properties.
   *
   * @param properties Configuration properties to apply on the Provider during initialization.
   *
   * @throws IAIKPkcs11Exception If the provider cannot be initialized.
   */
  public IAIKPkcs113(Properties properties)
  throws IAIKPkcs11Exception
  {
    // The given properties are layered over this instance's defaults.
    super(properties);
  } // IAIKPkcs113(Properties properties).
} // > class IAIKPkcs113.
