package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This is the implementation of the RipeMd160HMac algorithm as PKCS#11 Mac.
 *
 * @see PKCS11Mac
 * @see Mac
 */
public class RipeMd160HMac extends PKCS11Mac {

  /**
   * Debug flag.
   */
  private static final boolean DEBUG = false;

  /**
   * Held the name of this Mac algorithm.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacRIPEMD160";

  public RipeMd160HMac () {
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
    return Mechanism.RIPEMD160_HMAC;
  }

  /**
   * Get the MAC length.
   *
   * @return The MAC length.
   */
  protected int pkcs11GetMacLength () {
    // RIPEMD-160 produces a 160-bit digest, so the MAC is 20 bytes.
    return 20;
  }

}
