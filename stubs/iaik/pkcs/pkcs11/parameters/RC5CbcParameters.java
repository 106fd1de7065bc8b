// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.NativeCalls;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import jdk.incubator.foreign.MemoryAddress;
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
   * The scope of the native IV, which lives as long as these parameters.
   */
  protected ResourceScope nativeScope_ = ResourceScope.newImplicitScope();

  /**
   * The address of the IV in native memory, which pIv points to; NULL for no IV.
   */
  protected MemoryAddress nativeIv_;

  /**
   * Creates the parameters for the given word size, rounds and IV.
   */
  public RC5CbcParameters(long wordSize, long rounds, byte[] iv) {
    super(wordSize, rounds);
    iv_ = iv;
    nativeIv_ = NativeCalls.toNative(iv, nativeScope_);
  }

  /**
   * Returns CK_RC5_CBC_PARAMS in the platform's layout: ulWordsize, ulRounds, pIv (the address of
   * the native IV; NULL for no IV) and ulIvLen.
   */
  public java.lang.Object toJdkParameter() {
    return ByteBuffer.allocate(4 * 8).order(ByteOrder.nativeOrder()).putLong(wordSize_).putLong(rounds_)
      .putLong(nativeIv_.toRawLongValue()).putLong((iv_ == null) ? 0 : iv_.length).array();
  }
}
