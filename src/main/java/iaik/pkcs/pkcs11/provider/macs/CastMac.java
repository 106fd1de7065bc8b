/*
 * Binds the PKCS#11 CAST_MAC mechanism to the name MacCAST and reports a fixed MAC length of 4
 * bytes for token keys.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class CastMac extends PKCS11Mac {

  private final static boolean DEBUG = false;

  protected static String MAC_ALGORITHM_NAME = "MacCAST";


  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }


  protected Mechanism getMechanism() {
    return Mechanism.CAST_MAC;
  }


  protected int pkcs11GetMacLength() {
    return 4;
  }
}
