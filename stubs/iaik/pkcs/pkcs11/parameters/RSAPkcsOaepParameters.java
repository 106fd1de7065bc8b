// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;
import sun.security.pkcs11.wrapper.CK_RSA_PKCS_OAEP_PARAMS;

/**
 * The parameters of RSA OAEP: hash, mask generation function and label source.
 */
public class RSAPkcsOaepParameters implements Parameters {

  /**
   * The JDK's form of the parameters.
   */
  protected CK_RSA_PKCS_OAEP_PARAMS params_ = new CK_RSA_PKCS_OAEP_PARAMS();

  /**
   * Creates the parameters from the hash mechanism, the CKG_ MGF code, the CKZ_ source code and the
   * source data (the label, or null).
   */
  public RSAPkcsOaepParameters(Mechanism hashAlgorithm, long mgf, long source, byte[] sourceData) {
    params_.hashAlg = hashAlgorithm.getType();
    params_.mgf = mgf;
    params_.source = source;
    params_.pSourceData = sourceData;
  }

  /**
   * Returns the JDK's CK_RSA_PKCS_OAEP_PARAMS.
   */
  public java.lang.Object toJdkParameter() {
    return params_;
  }
}
