package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Wrapper class for a set of key generation specific parameters. This class is used as the
 * AlgorithmParameterSpec for PKCS#11 KeyGenerator instances.
 * 
 */
public class PKCS11KeyGenerationSpec implements AlgorithmParameterSpec {

  private final static boolean DEBUG = false;

  /**
   * Never null after construction; the generator takes its token manager from here in engineInit.
   */
  protected TokenManager tokenManager_;

  /**
   * May be null; it is passed unchanged to generateKey or deriveKey.
   */
  protected SecretKey keyTemplate_;

  /**
   * When true, the generator asks the token manager for getSession(false), otherwise for
   * getSession(true).
   */
  protected boolean useROSession_;

  /**
   * When true, every initializeSession call asks for an authorized session, including when a
   * session is reused.
   */
  protected boolean useUserSession_;

  /**
   * Creates a key generation parameter holding object with the given parameters.
   * 
   * @param tokenManager
   *          The manager for token instances. This argument must not be null.
   * @param keyTemplate
   *          The key template used as template of the generated key. It specifies the properties
   *          of the generated key as well as the algorithm used. This parameter is used when
   *          generating a symmetric key (secret key).
   * @param useROSession
   *          Indicates whether it is allowed to open and use a read-only session or not. A
   *          read-only session is only used if the token is connected to the JVM when the
   *          KeyGenerator is initialized with this parameter set. Else just a read-write session
   *          will be used.
   * @param useUserSession
   *          Indicates whether the user should be logged in after opening a session. If
   *          isUseROSession() is true, the login is performed automatically in either a
   *          read-only or a read-write session depending on the connected token. If
   *          isUseROSession() is false, the login is performed after opening a read-write session.
   */
  public PKCS11KeyGenerationSpec(TokenManager tokenManager, SecretKey keyTemplate,
      boolean useROSession, boolean useUserSession) {
    // Checked here so a missing manager fails at construction instead of later inside engineInit.
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }
    tokenManager_ = tokenManager;
    keyTemplate_ = keyTemplate;
    useROSession_ = useROSession;
    useUserSession_ = useUserSession;
  }

  /**
   * @return The key template used as template of the generated key. It specifies the properties of
   *         the generated key as well as the algorithm used.
   */
  public SecretKey getKeyTemplate() {
    return keyTemplate_;
  }

  /**
   * @return The token manager that was associated with the KeyGenerator instance holding this spec.
   */
  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  /**
   * @return Whether it is allowed to open and use a read-only session or not. A read-only session
   *         is only used if the token is connected to the JVM when the KeyGenerator is initialized.
   *         Else just a read-write session will be used.
   */
  public boolean isUseROSession() {
    return useROSession_;
  }

  /**
   * @return Whether the user should be logged in after opening a session. If isUseROSession() is
   *         true, the login is performed automatically in either a read-only or a read-write
   *         session depending on the connected token. If isUseROSession() is false, the login is
   *         performed after opening a read-write session.
   */
  public boolean isUseUserSession() {
    return useUserSession_;
  }

}
