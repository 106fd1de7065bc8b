package iaik.pkcs.pkcs11.provider;

/**
 * This interface specifies an EngineClass given that it needs to check if the
 * PKCS #11 engine classes' correspondent PKCS #11 mechanism is supported by a
 * token.
 */
public interface PKCS11EngineClass {

  /**
   * Checks if the PKCS11EngineClass is supported by the specified TokenManager.
   * 
   * @param tokenManager TokenManager of the token to check.
   * @return true if the algorithm is supported else false.
   */
  boolean isSupportedBy(TokenManager tokenManager);
}
