/*
 * Turns the raw bytes of a SecretKeySpec into a PKCS#11 generic secret key template, which the
 * SecretKeyFactory base class then uses to create the key. The factory accepts only the algorithm
 * name "Generic", in any letter case.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.GenericSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class GenericKeyFactory extends SecretKeyFactory {
	private static final boolean DEBUG = false;

	protected static final String ALGORITHM_NAME = "Generic";

	@Override
	protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(
			KeySpec keySpec) throws InvalidKeySpecException {

		this.validateKeySpec(keySpec);
		GenericSecretKey pkcs11Key = new GenericSecretKey();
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
		// "GENERIC" matches.
		return (algorithmName != null) && algorithmName.equalsIgnoreCase("Generic");
	}

}
