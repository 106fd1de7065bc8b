package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Vendor specific KEA Key Pair generator implementation
 * 
 */
public class KeaKeyPairGenerator extends PKCS11KeyPairGenerator {
	/**
	 * Debug flag.
	 */
	private final static boolean DEBUG = false;

	/**
	 * Used for generation and, by default, as the only mechanism isSupportedBy checks on the
	 * token.
	 */
	protected Mechanism getMechanism() {

		return Mechanism.KEA_KEY_PAIR_GEN;
	}

}
