// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

/**
 * The effective key bits of an RC2 mechanism without IV.
 */
public class RC2Parameters implements Parameters {

  /**
   * The effective key bits.
   */
  protected long effectiveBits_;

  /**
   * Creates the parameters for the given effective key bits.
   */
  public RC2Parameters(long effectiveBits) {
    effectiveBits_ = effectiveBits;
  }

  /**
   * Returns the effective key bits as a Long.
   */
  public java.lang.Object toJdkParameter() {
    return Long.valueOf(effectiveBits_);
  }
}
