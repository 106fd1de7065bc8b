package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * Wrapper class for a set of key derivation specific parameters. This class is used as the
 * AlgorithmParameterSpec for PKCS#11 KeyDerivator instances.
 * 
 */
public class PKCS11KeyDerivationSpec extends PKCS11KeyGenerationSpec {

  private final static boolean DEBUG = false;

  /**
   * The secret base key used in the key derivation process.
   */
  protected SecretKey baseKey_;

  /**
   * Creates a key derivation parameter holding object with the given parameters.
   * 
   * @param tokenManager
   *          The manager for token instances. This argument must not be null.
   * @param baseKey
   *          the base key used for the key derivation.
   * @param keyTemplate
   *          the key template containing the attributes for the to-be-derived key. May be null.
   * @param useROSession
   *          Indicates whether it is allowed to open and use a read-only session or not. A
   *          read-only session is only used if the token is connected to the JVM when the
   *          KeyGenerator is initialized. Else just a read-write session will be used.
   * @param useUserSession
   *          Indicates whether the user should be logged in after opening a session. If
   *          useROSession is true, the login is performed automatically in either a read-only or a
   *          read-write session depending on the connected token. If useROSession is false, the
   *          login is performed after opening a read-write session.
   */
  public PKCS11KeyDerivationSpec(TokenManager tokenManager, SecretKey baseKey,
      SecretKey keyTemplate, boolean useROSession, boolean useUserSession) {
    // The parent constructor throws NullPointerException for a null tokenManager before the base
    // key is stored.
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    // There is no null check; the base key is passed unchanged to deriveKey on every derivation.
    baseKey_ = baseKey;
  }

  /**
   * @return the base key used in the key derivation process.
   */
  public SecretKey getBaseKey() {
    // The same base key object serves every key derived with this spec.
    return baseKey_;
  }

}
