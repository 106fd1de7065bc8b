package iaik.pkcs.pkcs11.provider;

/**
 * Exception which is thrown if a token cannot be attached.
 */
public class IAIKPkcs11TokenUnavailableException extends IAIKPkcs11Exception
{

  /**
   * Constructs an IAIKPkcs11TokenUnavailableException.
   */
  public IAIKPkcs11TokenUnavailableException()
  {
    // Unchecked; catch it apart from IAIKPkcs11Exception to tell when a token is missing.
    super();
  }

  /**
   * Constructs an {@link IAIKPkcs11TokenUnavailableException TokenUnavailableException} with the specified detail
   * message.
   *
   * @param message Detailed message.
   */
  public IAIKPkcs11TokenUnavailableException(java.lang.String message)
  {
    super(message);
  }
}
