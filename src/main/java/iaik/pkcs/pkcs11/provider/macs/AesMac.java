/*
 * Binds the PKCS#11 AES_MAC mechanism to the algorithm name MacAES and reports a fixed MAC length
 * of 8 bytes for token keys.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class AesMac extends PKCS11Mac {

  private final static boolean DEBUG = false;

  protected static String MAC_ALGORITHM_NAME = "MacAES";


  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }


  protected Mechanism getMechanism() {
    return Mechanism.AES_MAC;
  }


  protected int pkcs11GetMacLength() {
    return 8;
  }
}
