// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * The word size, rounds and IV of RC5 in CBC mode; the JDK's binding cannot pass them.
 */
public class RC5CbcParameters extends RC5Parameters {

  /**
   * The initialization vector.
   */
  protected byte[] iv_;

  /**
   * Creates the parameters for the given word size, rounds and IV.
   */
  public RC5CbcParameters(long wordSize, long rounds, byte[] iv) {
    super(wordSize, rounds);
    iv_ = iv;
  }

  /**
   * Always fails: the JDK's binding has no CK_RC5_CBC_PARAMS.
   */
  public java.lang.Object toJdkParameter() throws TokenException {
    throw new TokenException("RC5-CBC parameters are not supported by the JDK's PKCS#11 binding");
  }
}
