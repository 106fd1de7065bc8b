package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.CAST3SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * The Cast3KeyFactory is used to translate a CAST3 SecretKeySpec into a secret key.
 *
 *
 */
public class Cast3KeyFactory extends SecretKeyFactory {

  /**
   * Debug flag.
   */
  final private static boolean DEBUG = false;

  /**
   * Name of this algorithm.
   */
  final protected static String ALGORITHM_NAME = "CAST3";

  /**
   * Create a new CAST3SecretKey template using a given key spec.
   *
   * @param keySpec
   *          The key specification containing the secret key.
   * @return The new secret key.
   * @exception InvalidKeySpecException
   *              if the given key specification is inappropriate.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    // Validation must run before the cast below. A spec that is not a SecretKeySpec and slips past
    // it would end in ClassCastException rather than InvalidKeySpecException.
    validateKeySpec(keySpec);

    CAST3SecretKey secretKey = new CAST3SecretKey();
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

    // The match ignores case, so "cast3" and "Cast3" are accepted too. A null algorithm yields
    // false rather than an exception.
    return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }// isAlgorithmAccepted()

}// Cast3KeyFactory
