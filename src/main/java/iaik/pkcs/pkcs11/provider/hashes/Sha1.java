package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Class which implements the SHA-1 message digest engine with a PKCS#11 token.
 */
public class Sha1 extends PKCS11Hash {
  
  private static final boolean DEBUG = false;
  /** The algorithm name of this message digest engine. */
  protected final static String ALGORITHM_NAME = "SHA";

  /** The length in bytes of the hash value. */
  protected final static int VAULE_LENGTH = 20;

  /**
   * Creates a new SHA-1 message digest.
   */
  public Sha1() {
    // The algorithm name is "SHA" rather than "SHA-1", so a software delegate is looked up under
    // "SHA".
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.SHA_1);
  }

}
