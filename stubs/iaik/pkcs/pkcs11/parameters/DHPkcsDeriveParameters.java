// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

/**
 * The other party's public value for DH key derivation.
 */
public class DHPkcsDeriveParameters implements Parameters {

  /**
   * The other party's raw public value.
   */
  protected byte[] publicValue_;

  /**
   * Creates the parameters for the other party's raw public value.
   */
  public DHPkcsDeriveParameters(byte[] publicValue) {
    publicValue_ = publicValue;
  }

  /**
   * Returns the public value.
   */
  public java.lang.Object toJdkParameter() {
    return publicValue_;
  }
}
