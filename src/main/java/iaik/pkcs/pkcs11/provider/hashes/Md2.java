package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Class which implements the MD2 message digest engine with a PKCS#11 token.
 */
public class Md2 extends PKCS11Hash {
  
  private static final boolean DEBUG = false;
  /** The algorithm name of this message digest engine. */
  protected final static String ALGORITHM_NAME = "MD2";

  /** The length in bytes of the hash value. */
  protected final static int VAULE_LENGTH = 16;

  /**
   * Creates a new MD2 message digest.
   */
  public Md2() {
    // MD2 yields 16 bytes; the name "MD2" is also the lookup key for a software delegate.
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.MD2);
  }

}
