package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This SignatureSpi implementation uses the RSA_PKCS mechanism in order to create RSA-PKCS#1 signatures.
 * It internally buffers all bytes sent to it and sends them to the token upon calling pkcs11Sign() or pkcs11Verify().
 */
public class RsaPkcs1Signature extends PKCS11BufferingSignature {

	/**
	 * Debug flag.
	 */
	private static final boolean DEBUG = false;

	/**
	 * The name of our signature algorithm.
	 */
	protected static String SIGNATURE_ALGORITHM_NAME = "RawRSA";

	
	/**
	 * Return the cryptographic algorithm name, such as "RawRSA".
	 * @return the cryptographic algorithm name, such as "RawRSA".
	 */
	protected String getAlgorithmName() {
		// This name selects the software engine used when the key does not belong to this
		// provider.
		return SIGNATURE_ALGORITHM_NAME;
	}
	
	/**
	 * Return the mechanism for this signature operation.
	 * 
	 * @return the mechanism for this signature operation.
	 */
	@Override
  protected Mechanism getMechanism() {
		// Used for the single-part sign and verify calls on the whole buffered message.
		return Mechanism.RSA_PKCS;
	}

}
