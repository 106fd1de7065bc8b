// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * The effective key bits and IV of RC2 in CBC mode; the JDK's binding cannot pass them.
 */
public class RC2CbcParameters implements Parameters {

  /**
   * The effective key bits.
   */
  protected long effectiveBits_;

  /**
   * The initialization vector.
   */
  protected byte[] iv_;

  /**
   * Creates the parameters for the given effective key bits and IV.
   */
  public RC2CbcParameters(long effectiveBits, byte[] iv) {
    effectiveBits_ = effectiveBits;
    iv_ = iv;
  }

  /**
   * Always fails: the JDK's binding has no CK_RC2_CBC_PARAMS.
   */
  public java.lang.Object toJdkParameter() throws TokenException {
    throw new TokenException("RC2-CBC parameters are not supported by the JDK's PKCS#11 binding");
  }
}
