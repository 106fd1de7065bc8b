package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Vendor specific DSA Key Pair generator implementation
 * 
 */
public class DsaKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  /**
   * Used by the base class both to run generation and as the single default entry checked by
   * isSupportedBy.
   */
  protected Mechanism getMechanism() {

    return Mechanism.DSA_KEY_PAIR_GEN;
  }

}
