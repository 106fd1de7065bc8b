/*
 * Binds the PKCS#11 MD5_HMAC mechanism to the name HmacMD5 and reports a fixed MAC length of 16
 * bytes for token keys.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Md5HMac extends PKCS11Mac {

  private final static boolean DEBUG = false;

  protected static String MAC_ALGORITHM_NAME = "HmacMD5";


  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }


  protected Mechanism getMechanism() {
    return Mechanism.MD5_HMAC;
  }


  protected int pkcs11GetMacLength() {
    return 16;
  }
}
