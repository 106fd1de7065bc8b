/*
 * Turns the raw bytes of a SecretKeySpec into a PKCS#11 IDEA secret key template, which the
 * SecretKeyFactory base class then uses to create the key. The factory accepts only the algorithm
 * name "IDEA", in any letter case.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.IDEASecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * KeyFactory implementation for the IDEA algorithm.
 */
public class IdeaKeyFactory extends SecretKeyFactory {
	private static final boolean DEBUG = false;

	protected static final String ALGORITHM_NAME = "IDEA";

	@Override
	protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(
			KeySpec keySpec) throws InvalidKeySpecException {

		this.validateKeySpec(keySpec);
		IDEASecretKey pkcs11Key = new IDEASecretKey();
		byte[] keyValue = ((SecretKeySpec) keySpec).getEncoded();
		pkcs11Key.getValue().setByteArrayValue(keyValue);
		return pkcs11Key;
	}

	@Override
	protected String getAlgorithmName() {
		return ALGORITHM_NAME;
	}

	@Override
	protected boolean isAlgorithmAccepted(String algorithmName) {
		// A null name returns false instead of throwing, and the comparison ignores case, so
		// "idea" matches.
		return (algorithmName != null) && algorithmName.equalsIgnoreCase("IDEA");
	}

}
