package iaik.pkcs.pkcs11.provider;

/**
 * Signals an authentication failure; as a ProviderException it is unchecked.
 */
public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception
{
  /**
   * The Constructor.
   */
  public IAIKPkcs11AuthenticationException()
  {
    super();
  } // IAIKPkcs11AuthenticationException().

  /**
   * The Constructor.
   * 
   * @param msg
   *          the message to be thrown with this exception.
   */
  public IAIKPkcs11AuthenticationException(String msg)
  {
    super(msg);
  } // IAIKPkcs11AuthenticationException(String msg).
} // > class IAIKPkcs11AuthenticationException.
