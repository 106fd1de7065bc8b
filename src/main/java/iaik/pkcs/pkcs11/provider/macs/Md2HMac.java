/*
 * Binds the PKCS#11 MD2_HMAC mechanism to the name HmacMD2 and reports a fixed MAC length of 16
 * bytes for token keys.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Md2HMac extends PKCS11Mac {

  private final static boolean DEBUG = false;

  protected static String MAC_ALGORITHM_NAME = "HmacMD2";


  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }


  protected Mechanism getMechanism() {
    return Mechanism.MD2_HMAC;
  }


  protected int pkcs11GetMacLength() {
    return 16;
  }
}
