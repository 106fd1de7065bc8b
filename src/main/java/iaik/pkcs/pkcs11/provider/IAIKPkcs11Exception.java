package iaik.pkcs.pkcs11.provider;

/**
 * Exception thrown by the IAIK JCE Provider for PKCS#11 reporting an error.
 */
public class IAIKPkcs11Exception extends java.security.ProviderException
{
  /**
   * Constructs an IAIKPkcs11Exception.
   */
  public IAIKPkcs11Exception()
  {
    // Unchecked, because it extends ProviderException, so callers are not forced to catch it.
    super();
  }

  /**
   * Constructs an IAIKPkcs11Exception with the specified detail message.
   *
   * @param message Detailed message.
   */
  public IAIKPkcs11Exception(java.lang.String message)
  {
    super(message);
  }
}
