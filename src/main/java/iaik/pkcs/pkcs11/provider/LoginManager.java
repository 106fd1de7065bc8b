package iaik.pkcs.pkcs11.provider;

/**
 * Interface specifying the methods required to handle PIN change, login and logout processes.
 */
public interface LoginManager
{
  /**
   * Login user to token.
   *
   * @param tokenManager The token manager of the provider.
   * @param session Session on which to carry out login.
   * @param pin PIN required to login user to session.
   *
   * @throws iaik.pkcs.pkcs11.TokenException If the token reports an error.
   * @throws iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException If authentication was canceled.
   * @throws iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException If authentication failed.
   */
  public void loginUser(TokenManager tokenManager, iaik.pkcs.pkcs11.Session session, char[] pin)
  throws iaik.pkcs.pkcs11.TokenException,
    iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException,
    iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

  /**
   * Logout from the token.
   *
   * @param tokenManager The token manager of the provider.
   * @param session Session on which to carry out logout.
   *
   * @throws iaik.pkcs.pkcs11.TokenException If the token reports an error.
   */
  public void logout(TokenManager tokenManager, iaik.pkcs.pkcs11.Session session)
  throws iaik.pkcs.pkcs11.TokenException;

  /**
   * Change the user PIN.
   *
   * @param tokenManager The token manager of the provider.
   * @param session Session on which to change the PIN.
   * @param oldPIN The current user PIN.
   * @param newPIN The new user PIN.
   *
   * @throws iaik.pkcs.pkcs11.TokenException If the token reports an error.
   * @throws iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException If authentication was canceled.
   * @throws iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException If authentication failed.
   */
  public void setUserPIN(TokenManager tokenManager, iaik.pkcs.pkcs11.Session session, char[] oldPIN, char[] newPIN)
  throws iaik.pkcs.pkcs11.TokenException,
    iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException,
    iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
} // > interface LoginManager.
