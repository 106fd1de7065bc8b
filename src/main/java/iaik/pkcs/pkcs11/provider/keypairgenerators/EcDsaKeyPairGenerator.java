/*
 * Supplies the ECDSA key pair mechanism, which the base class uses both to generate keys and to
 * check token support.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

public class EcDsaKeyPairGenerator extends PKCS11KeyPairGenerator {
  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  protected Mechanism getMechanism() {

    return Mechanism.ECDSA_KEY_PAIR_GEN;
  }

}
