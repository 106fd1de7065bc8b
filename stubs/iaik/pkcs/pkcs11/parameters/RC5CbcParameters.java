// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import jdk.incubator.foreign.MemorySegment;
import jdk.incubator.foreign.ResourceScope;

/**
 * The word size, rounds and IV of RC5 in CBC mode, passed as the bytes of CK_RC5_CBC_PARAMS.
 */
public class RC5CbcParameters extends RC5Parameters {

  /**
   * The initialization vector.
   */
  protected byte[] iv_;

  /**
   * The IV in native memory, which pIv points to; freed when these parameters are no longer used.
   */
  protected MemorySegment nativeIv_;

  /**
   * Creates the parameters for the given word size, rounds and IV.
   */
  public RC5CbcParameters(long wordSize, long rounds, byte[] iv) {
    super(wordSize, rounds);
    iv_ = iv;
    if (iv != null) {
      // one byte more, as the foreign API allocates no empty segment
      nativeIv_ = MemorySegment.allocateNative(iv.length + 1, ResourceScope.newImplicitScope());
      nativeIv_.copyFrom(MemorySegment.ofArray(iv));
    }
  }

  /**
   * Returns CK_RC5_CBC_PARAMS in the platform's layout: ulWordsize, ulRounds, pIv (the address of
   * the native IV; NULL for no IV) and ulIvLen.
   */
  public java.lang.Object toJdkParameter() {
    return ByteBuffer.allocate(4 * 8).order(ByteOrder.nativeOrder()).putLong(wordSize_).putLong(rounds_)
      .putLong((iv_ == null) ? 0 : nativeIv_.address().toRawLongValue()).putLong((iv_ == null) ? 0 : iv_.length)
      .array();
  }
}
