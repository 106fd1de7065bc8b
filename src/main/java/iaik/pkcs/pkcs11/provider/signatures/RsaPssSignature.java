package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class extends the PKCS11BufferingSignature class and provides signature generation and verification of
 * signatures according to RSASSA-PSS as defined in PKCS#1 version 2.1, using the RSA_PKCS_PSS mechanism.
 * All bytes passed to pkcs11Update() are buffered and sent to the token when pkcs11Sign() or
 * pkcs11Verify() is called.
 * PKCS#11 mechanism parameters can be set via engineSetParameter() with a PKCS11SignatureParameterSpec.
 */
public class RsaPssSignature extends PKCS11BufferingSignature {

	/**
	 * Debug flag.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * The name of our signature algorithm.
	 */
	protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAPSS";
	
	/**
	 * The parameters used for this signature generation/verification operation.
	 */
	protected PKCS11SignatureParameterSpec parametersSpec_;
	
	/**
	 * The mechanism that will be used for this signature operation.
	 */
	protected Mechanism mechanism_;
	
	/**
	 * Return the cryptographic algorithm name, such as "RawRSA".
	 * @return the cryptographic algorithm name, such as "RawRSA".
	 */
	protected String getAlgorithmName() {
		return SIGNATURE_ALGORITHM_NAME;
	}

  /**
   * getMechanism returns the mechanism to be used for the signature operation.
   * @return the mechanism to be used
   */
	@Override
  protected Mechanism getMechanism() {
	  
	  if (mechanism_ == null) {
	    // A clone is used because parameters are set on it below; setting them on the shared
	    // constant would affect every other user of that mechanism.
	    mechanism_ = (Mechanism) Mechanism.RSA_PKCS_PSS.clone();
	  }
      
	  // Parameters are copied in on each call, so a spec set after init applies from the next
	  // operation that calls getMechanism().
	  if (parametersSpec_ != null) {
	    mechanism_.setParameters(parametersSpec_.getParameters());
	  }
	  return mechanism_;
  }
	
	/**
	   * Sets the PKCS#11 mechanism parameters to be used for this signature operation.
	   * 
	   * @param params
	   *          The parameters, which must be a PKCS11SignatureParameterSpec.
	   * @throws InvalidAlgorithmParameterException
	   *           If the given parameters are not a PKCS11SignatureParameterSpec.
	   */
	  protected void pkcs11SetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
	    // Only a PKCS#11 parameter spec is accepted; anything else is rejected and the previous
	    // spec stays in effect.
	    if (!(params instanceof PKCS11SignatureParameterSpec)) {
	      throw new InvalidAlgorithmParameterException("parametersSpec must be of type " +
	          "iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!"); 
	    }
	    
	    parametersSpec_ = (PKCS11SignatureParameterSpec) params;
	  }
}
