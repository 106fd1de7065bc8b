package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class is used to provide additional information required for key pair generation.
 * 
 */
public class PKCS11KeyPairGenerationSpec implements AlgorithmParameterSpec {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  /**
   * Token manager for generated keys.
   */
  protected TokenManager tokenManager_;

  /**
   * Template for private key generation.
   */
  protected PrivateKey privateKeyTemplate_;

  /**
   * Template for public key generation.
   */
  protected PublicKey publicKeyTemplate_;

  /**
   * Specifies whether a session is opened for read-only access. If it is set to <code>true</code> then a read-only
   * session is created if necessary.
   */
  protected boolean useROSession_;

  /**
   * Specifies whether a session is opened for user access. If it is set to <code>true</code> then a user session is
   * enforced.
   */
  protected boolean useUserSession_;

  /**
   * The templates and flags are stored as given; only the token manager is required, since every
   * session and key is obtained through it.
   */
  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager, PublicKey publicKeyTemplate,
      PrivateKey privateKeyTemplate, boolean useROSession, boolean useUserSession) {

    // Fail here rather than later, when the generator first asks this manager for a session.
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }

    this.tokenManager_ = tokenManager;
    this.publicKeyTemplate_ = publicKeyTemplate;
    this.privateKeyTemplate_ = privateKeyTemplate;
    this.useROSession_ = useROSession;
    this.useUserSession_ = useUserSession;
  }

  /**
   * @return the privateKeyTemplate
   */
  public PrivateKey getPrivateKeyTemplate() {

    return privateKeyTemplate_;
  }

  /**
   * @return the publicKeyTemplate
   */
  public PublicKey getPublicKeyTemplate() {

    return publicKeyTemplate_;
  }

  /**
   * @return the tokenManager
   */
  public TokenManager getTokenManager() {

    return tokenManager_;
  }

  /**
   * @return the useROSession-flag.
   */
  public boolean isUseROSession() {

    return useROSession_;
  }

  /**
   * @return the useUserSession-flag.
   */
  public boolean isUseUserSession() {

    return useUserSession_;
  }

}
