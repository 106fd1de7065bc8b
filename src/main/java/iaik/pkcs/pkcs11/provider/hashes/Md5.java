package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Class which implements the MD5 message digest engine with a PKCS#11 token.
 */
public class Md5 extends PKCS11Hash {
  
  private static final boolean DEBUG = false;
  /** The algorithn name of this message digest engine. */
  protected final static String ALGORITHM_NAME = "MD5";
  
  /** The length in bytes of the hash value. */
  protected final static int VAULE_LENGTH = 16;

  /**
   * Creates a new MD5 message digest.
   */
  public Md5() {
    // MD5 yields 16 bytes; the name "MD5" is also the lookup key for a software delegate.
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.MD5);
  }

}
