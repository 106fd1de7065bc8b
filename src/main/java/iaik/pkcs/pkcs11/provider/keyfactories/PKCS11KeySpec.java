/*
 * Carries a plain key spec together with a token manager, an optional attribute template and two
 * session choices, so a PKCS#11 secret key factory can create the key as an object on a token
 * rather than in software.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.KeySpec;

public class PKCS11KeySpec implements KeySpec {

  private static final boolean DEBUG = false;
  
  protected KeySpec keySpec_;
  
  protected TokenManager tokenManager_;
  
  protected iaik.pkcs.pkcs11.objects.Object keyTemplate_;
  
  protected boolean useROSession_;
  
  protected boolean useUserSession_;
  
  /**
   * Only keySpec and tokenManager are checked for null; keyTemplate may be null, and then no extra
   * attributes are added when the key is created.
   */
  public PKCS11KeySpec(KeySpec keySpec, TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Object keyTemplate, boolean useROSession, boolean useUserSession) {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }
    
    
    keySpec_ = keySpec;
    tokenManager_ = tokenManager;
    
    keyTemplate_ = keyTemplate;
    useROSession_ = useROSession;
    useUserSession_ = useUserSession;
    
  }

  public KeySpec getKeySpec() {
    return keySpec_;
  }

  public iaik.pkcs.pkcs11.objects.Object getKeyTemplate() {
    return keyTemplate_;
  }

  public TokenManager getTokenManager() {
    return tokenManager_;
  }
  
  public boolean isUseROSession() {
    return useROSession_;
  }

  public boolean isUseUserSession() {
    return useUserSession_;
  }
  
}
