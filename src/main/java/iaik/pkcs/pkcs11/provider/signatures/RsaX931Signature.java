package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This SignatureSpi implementation uses the RSA_X9_31 mechanism. All data is buffered and
 * sent to the token upon calling pkcs11Sign() or pkcs11Verify().
 */
public class RsaX931Signature extends PKCS11BufferingSignature {
  
  /** Debug flag. */
  private static final boolean DEBUG = false;

  /**
   * The name of our signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAX931";

  /**
   * Return the cryptographic algorithm name, such as "RawRSA".
   * 
   * @return the cryptographic algorithm name, such as "RawRSA".
   */
  protected String getAlgorithmName() {
    // This name selects the software engine used when the key is not a PKCS#11 key.
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   * Return the mechanism for this signature operation.
   * 
   * @return the mechanism for this signature operation.
   */
  @Override
  protected Mechanism getMechanism() {
    // Used for the single-part sign and verify calls on the buffered data.
    return Mechanism.RSA_X9_31;
  }

}
