package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Class which implements the RipeMD-128 message digest engine with a PKCS#11 token.
 */
public class RipeMd128 extends PKCS11Hash {
  
  private static final boolean DEBUG = false;
  /** The algorithn name of this message digest engine. */
  protected final static String ALGORITHM_NAME = "RipeMd128";

  /** The length in bytes of the hash value. */
  protected final static int VAULE_LENGTH = 16;

  /**
   * Creates a new RipeMD-128 message digest.
   */
  public RipeMd128() {
    // RIPEMD-128 yields 16 bytes; "RipeMd128" is also the lookup name for a software delegate.
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.RIPEMD128);
  }

}
