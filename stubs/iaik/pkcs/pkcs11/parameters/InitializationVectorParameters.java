// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

/**
 * The initialization vector of a CBC mechanism.
 */
public class InitializationVectorParameters implements Parameters {

  /**
   * The initialization vector.
   */
  protected byte[] iv_;

  /**
   * Creates the parameters for the given initialization vector.
   */
  public InitializationVectorParameters(byte[] iv) {
    iv_ = iv;
  }

  /**
   * Returns the initialization vector.
   */
  public java.lang.Object toJdkParameter() {
    return iv_;
  }
}
