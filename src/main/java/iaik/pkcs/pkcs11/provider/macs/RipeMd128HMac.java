package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This is the implementation of the RipeMd128HMac algorithm as PKCS#11 Mac.
 *
 * @see PKCS11Mac
 * @see Mac
 */
public class RipeMd128HMac extends PKCS11Mac {

  /**
   * Debug flag.
   */
  private static final boolean DEBUG = false;

  /**
   * Held the name of this Mac algorithm.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacRIPEMD128";

  public RipeMd128HMac () {
  }

  /**
   * Get the algorithm name of this MAC implementation.
   *
   * @return name The Algorithm name of this MAC implementation.
   */
  protected String getAlgorithmName () {
    return MAC_ALGORITHM_NAME;
  }

  /**
   * Get the PKCS#11 mechanism for this MAC implementation.
   *
   * @return The PKCS#11 mechanism.
   */
  protected Mechanism getMechanism () {
    // The mechanism is fixed and carries no parameters, so the shared constant is returned without
    // cloning.
    return Mechanism.RIPEMD128_HMAC;
  }

  /**
   * Get the MAC length.
   *
   * @return The MAC length.
   */
  protected int pkcs11GetMacLength () {
    // RIPEMD-128 produces a 128-bit digest, so the MAC is 16 bytes.
    return 16;
  }

}
