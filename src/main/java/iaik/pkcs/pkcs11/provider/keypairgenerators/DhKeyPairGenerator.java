/*
 * Names the PKCS#11 Diffie-Hellman key pair mechanism, while the base class handles sessions,
 * generation and wrapping of the resulting keys.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Vendor specific DHKeyPairGenerator implementation
 * 
 */
public class DhKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;
  
  protected Mechanism getMechanism() {

    return Mechanism.DH_PKCS_KEY_PAIR_GEN;
  }

}
