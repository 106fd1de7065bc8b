package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.AESSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * The AesKeyFactory is used to translate an AES SecretKeySpec into a secret key.
 *
 *
 */
public class AesKeyFactory extends SecretKeyFactory {

  /**
   * Debug flag.
   */
  final private static boolean DEBUG = false;

  /**
   * Name of this algorithm.
   */
  final protected static String ALGORITHM_NAME = "AES";

  /**
   * Create a new AESSecretKey template using a given key spec.
   *
   * @param keySpec
   *          The key specification containing the secret key.
   * @return The new secret key.
   * @exception InvalidKeySpecException
   *              if the given key specification is inappropriate.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    // Validation has to run before the cast below. If a spec that is not a SecretKeySpec got past
    // it, the cast would throw ClassCastException instead of InvalidKeySpecException.
    validateKeySpec(keySpec);

    AESSecretKey secretKey = new AESSecretKey();
    byte[] key = ((SecretKeySpec) keySpec).getEncoded();
    secretKey.getValue().setByteArrayValue(key);

    return secretKey;
  }// createKeyCreationTemplate()

  /**
   * Gets the name of the algorithm supported by this key factory.
   *
   * @return The algorithm supported by this key factory.
   */
  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }// getAlgorithmName()

  /**
   * Check if the given algorithm is accepted by this key factory.
   *
   * @param algorithm
   *          The algorithm to be tested.
   * @return True, if the given algorithm is accepted by this key factory;
   *         false, otherwise.
   */
  protected boolean isAlgorithmAccepted(String algorithm) {

    // The match ignores case, so "aes" and "Aes" are accepted as well. A null algorithm yields
    // false instead of throwing.
    return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }// isAlgorithmAccepted()

}// AesKeyFactory
