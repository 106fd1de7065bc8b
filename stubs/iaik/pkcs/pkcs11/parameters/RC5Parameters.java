// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * The word size and rounds of an RC5 mechanism without IV; the JDK's binding cannot pass them.
 */
public class RC5Parameters implements Parameters {

  /**
   * The word size in bytes.
   */
  protected long wordSize_;

  /**
   * The number of rounds.
   */
  protected long rounds_;

  /**
   * Creates the parameters for the given word size and rounds.
   */
  public RC5Parameters(long wordSize, long rounds) {
    wordSize_ = wordSize;
    rounds_ = rounds;
  }

  /**
   * Always fails: the JDK's binding has no CK_RC5_PARAMS.
   */
  public java.lang.Object toJdkParameter() throws TokenException {
    throw new TokenException("RC5 parameters are not supported by the JDK's PKCS#11 binding");
  }
}
