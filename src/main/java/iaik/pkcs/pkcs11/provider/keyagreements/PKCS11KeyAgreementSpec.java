package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AlgorithmParameterSpec that can be used with PKCS11KeyAgreement engines.
 * 
 */
public class PKCS11KeyAgreementSpec implements AlgorithmParameterSpec
{

  private static final boolean DEBUG = false;

  /**
   * The TokenManager to operate with.
   */
  protected TokenManager tokenManager_;

  /**
   * Template of the result key.
   */
  protected Key keyTemplate_;

  /**
   * Flag whether a read only session is needed.
   */
  protected boolean useROSession_;

  /**
   * Flag whether a user session is needed.
   */
  protected boolean useUserSession_;

  /**
   * Create a PKCS11KeyAgreementSpec with the given TokenManager, key template, and flags for read-only and
   * user session.
   * 
   * @param tokenManager
   *          the token manager to use.
   * @param keyTemplate
   *          the template containing the attributes of the generated key.
   * @param useROSession
   *          <code>true</code> if a read only session is needed.
   * @param useUserSession
   *          <code>true</code> if a user session is needed (the user needs to be logged into the token first).
   */
  public PKCS11KeyAgreementSpec(TokenManager tokenManager, Key keyTemplate, boolean useROSession, boolean useUserSession)
  {
    // The token manager is required because the engine opens sessions through it; the key template
    // may be null.
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }
    tokenManager_ = tokenManager;
    keyTemplate_ = keyTemplate;
    // Both flags are only read when the session is opened in initializeSession.
    this.useROSession_ = useROSession;
    this.useUserSession_ = useUserSession;
  }

  public Key getKeyTemplate()
  {
    return keyTemplate_;
  }

  public TokenManager getTokenManager()
  {
    return tokenManager_;
  }

  public boolean isUseROSession()
  {
    return useROSession_;
  }

  public boolean isUseUserSession()
  {
    return useUserSession_;
  }

}
