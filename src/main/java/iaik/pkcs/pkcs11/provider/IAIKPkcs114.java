package iaik.pkcs.pkcs11.provider;

import java.util.Properties;

/**
 * Support Implementation permitting to attach four PKCS#11 tokens.
 */
public class IAIKPkcs114 extends IAIKPkcs11
{

  /**
   * Default constructor.
   *
   * @throws IAIKPkcs11Exception If the provider cannot be initialized.
   */
  public IAIKPkcs114()
  throws IAIKPkcs11Exception
  {
    // Inherits all behaviour; only the class name differs, which lets it be registered for a
    // fourth token.
    super();
  } // IAIKPkcs114().

  /**
   * Constructor using the given configuration properties.
   *
   * @param properties Configuration properties to apply on the Provider during initialization.
   *
   * @throws IAIKPkcs11Exception If the provider cannot be initialized.
   */
  public IAIKPkcs114(Properties properties)
  throws IAIKPkcs11Exception
  {
    // The given properties are layered over this instance's defaults.
    super(properties);
  } // IAIKPkcs114(Properties properties).
} // > class IAIKPkcs114.
