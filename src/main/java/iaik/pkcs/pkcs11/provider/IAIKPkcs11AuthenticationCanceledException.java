package iaik.pkcs.pkcs11.provider;

/**
 * Thrown when login is canceled rather than failed; catch it before its parent class to tell the
 * two apart.
 */
public class IAIKPkcs11AuthenticationCanceledException extends IAIKPkcs11AuthenticationException
{

  /**
   * The Constructor.
   */
  public IAIKPkcs11AuthenticationCanceledException()
  {
    super();
  } // IAIKPkcs11AuthenticationCanceledException().

  /**
   * The Constructor.
   *
   * @param msg The message to be thrown with this exception.
   */
  public IAIKPkcs11AuthenticationCanceledException(String msg)
  {
    super(msg);
  } // IAIKPkcs11AuthenticationCanceledException(String msg).
} // > class IAIKPkcs11AuthenticationCanceledException.
