// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The effective key bits and IV of RC2 in CBC mode, passed as the bytes of CK_RC2_CBC_PARAMS.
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
   * Returns CK_RC2_CBC_PARAMS in the platform's layout: ulEffectiveBits (CK_ULONG), then the 8-byte
   * IV.
   */
  public java.lang.Object toJdkParameter() {
    return ByteBuffer.allocate(8 + 8).order(ByteOrder.nativeOrder()).putLong(effectiveBits_).put(iv_).array();
  }
}
