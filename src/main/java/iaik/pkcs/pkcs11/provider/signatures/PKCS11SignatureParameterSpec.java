package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.parameters.Parameters;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class holds PKCS#11 specific mechanism parameters that can be used for
 * signature operations with the PKCS#11 provider.
 */
public class PKCS11SignatureParameterSpec implements AlgorithmParameterSpec {

  /**
   * Debug flag.
   */
  private static final boolean DEBUG = false;
  
  /**
   * The PKCS#11 parameters used by this operation.
   */
  protected Parameters pkcs11Parameters_;

  /**
   * Create a new PKCS#11 specific parameter specification, containing PKCS#11 parameter 
   * classes to be passed to the PKCS#11 mechanism during a signature operation.
   * 
   * @param pkcs11Parameters The PKCS#11 parameters to be used during a PKCS#11 signature operation.
   */
  public PKCS11SignatureParameterSpec(Parameters pkcs11Parameters) {
    // Null is rejected here so getMechanism() in subclasses never sets null parameters on a
    // mechanism.
    if (pkcs11Parameters == null) {
      throw new NullPointerException("Argument \"pkcs11Parameters\" must not be null.");
    }
    pkcs11Parameters_ = pkcs11Parameters;
  }

  /**
   * Returns the stored object itself, so changes made to it affect later operations that use this
   * spec.
   */
  public Parameters getParameters() {
    return pkcs11Parameters_;
  }
  
	public void setParameters(Parameters pkcs11Parameters) {
		// The same null rule as the constructor keeps the held parameters non-null at all times.
		if (pkcs11Parameters == null) {
			throw new NullPointerException(
					"Argument \"pkcs11Parameters\" must not be null.");
		}
	  pkcs11Parameters_ = pkcs11Parameters;
  }
}
