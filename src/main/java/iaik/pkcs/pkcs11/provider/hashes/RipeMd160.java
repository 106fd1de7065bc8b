package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Class which implements the RipeMD-160 message digest engine with a PKCS#11 token.
 */
public class RipeMd160 extends PKCS11Hash {
  
  private static final boolean DEBUG = false;
  /** The algorithn name of this message digest engine. */
  protected final static String ALGORITHM_NAME = "RipeMd160";

  /** The length in bytes of the hash value. */
  protected final static int VAULE_LENGTH = 20;

  /**
   * Creates a new RipeMD-160 message digest.
   */
  public RipeMd160() {
    // RIPEMD-160 yields 20 bytes; "RipeMd160" is also the lookup name for a software delegate.
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.RIPEMD160);
  }

}
