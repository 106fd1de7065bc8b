// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;
import sun.security.pkcs11.wrapper.CK_RSA_PKCS_PSS_PARAMS;
import sun.security.pkcs11.wrapper.Functions;

/**
 * The parameters of RSA PSS: hash, mask generation function and salt length.
 */
public class RSAPkcsPssParameters implements Parameters {

  /**
   * The JDK's form of the parameters.
   */
  protected CK_RSA_PKCS_PSS_PARAMS params_;

  /**
   * Creates the parameters from the hash mechanism, the CKG_ MGF code and the salt length in bytes.
   */
  public RSAPkcsPssParameters(Mechanism hashAlgorithm, long mgf, long saltLength) {
    // The JDK's class takes names: CKM_SHA_1 gives "SHA-1", CKM_SHA256 "SHA256"; CKG_MGF1_SHA1 "SHA1".
    params_ = new CK_RSA_PKCS_PSS_PARAMS(Functions.getMechanismName(hashAlgorithm.getType())
      .substring(4).replace('_', '-'), "MGF1", Functions.getMGFName(mgf).substring(9), (int) saltLength);
  }

  /**
   * Returns the JDK's CK_RSA_PKCS_PSS_PARAMS.
   */
  public java.lang.Object toJdkParameter() {
    return params_;
  }
}
