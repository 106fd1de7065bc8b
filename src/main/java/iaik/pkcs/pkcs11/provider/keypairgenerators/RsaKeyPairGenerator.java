package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Vendor specific RSA Key Pair generator implementation
 * 
 */
public class RsaKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  protected Mechanism getMechanism() {

    return Mechanism.RSA_PKCS_KEY_PAIR_GEN;
  }

}
