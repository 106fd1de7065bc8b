// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The word size and rounds of an RC5 mechanism without IV, passed as the bytes of CK_RC5_PARAMS.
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
   * Returns CK_RC5_PARAMS in the platform's layout: ulWordsize and ulRounds (CK_ULONG each).
   */
  public java.lang.Object toJdkParameter() {
    return ByteBuffer.allocate(8 + 8).order(ByteOrder.nativeOrder()).putLong(wordSize_).putLong(rounds_).array();
  }
}
