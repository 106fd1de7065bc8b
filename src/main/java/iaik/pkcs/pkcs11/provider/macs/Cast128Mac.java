/*
 * Binds the PKCS#11 CAST128_MAC mechanism to the name MacCAST128 and reports a fixed MAC length of
 * 4 bytes for token keys.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Cast128Mac extends PKCS11Mac {

  private final static boolean DEBUG = false;

  protected static String MAC_ALGORITHM_NAME = "MacCAST128";


  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }


  protected Mechanism getMechanism() {
    return Mechanism.CAST128_MAC;
  }


  protected int pkcs11GetMacLength() {
    return 4;
  }
}
