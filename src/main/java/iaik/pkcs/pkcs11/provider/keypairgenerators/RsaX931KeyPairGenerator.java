package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Vendor specific RSA X.931 Key Pair generator implementation
 * 
 */
public class RsaX931KeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  protected Mechanism getMechanism() {

    return Mechanism.RSA_X9_31_KEY_PAIR_GEN;
  }

}
