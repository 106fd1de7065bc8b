package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Class which implements the FastHash message digest engine with a PKCS#11 token.
 */
public class FastHash extends PKCS11Hash {

  private static final boolean DEBUG = false;
  /** The algorithm name of this message digest engine. */
  protected final static String ALGORITHM_NAME = "FastHash";
  
  /** The length in bytes of the hash value. */
  protected final static int VAULE_LENGTH = 40;

  /**
   * Creates a new FastHash message digest.
   */
  public FastHash() {
    // The token mechanism and the 40-byte length are fixed here; the software delegate is looked
    // up by the name "FastHash" when the token lacks the mechanism.
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.FASTHASH);
  }

}
