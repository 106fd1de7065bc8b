package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Vendor specific X9.42 DH Key Pair generator implementation
 * 
 */
public class X942DhKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  protected Mechanism getMechanism() {

    return Mechanism.X9_42_DH_KEY_PAIR_GEN;
  }

}
