package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.CASTSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * The CastKeyFactory is used to translate a CAST SecretKeySpec into a secret key.
 *
 *
 */
public class CastKeyFactory extends SecretKeyFactory {

  /**
   * Debug flag.
   */
  final private static boolean DEBUG = false;

  /**
   * Name of this algorithm.
   */
  final protected static String ALGORITHM_NAME = "CAST";

  /**
   * Create a new CASTSecretKey template using a given key spec.
   *
   * @param keySpec
   *          The key specification containing the secret key.
   * @return The new secret key.
   * @exception InvalidKeySpecException
   *              if the given key specification is inappropriate.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    // Validation has to run before the cast below. Any spec that is not a SecretKeySpec and gets
    // past it would end in ClassCastException, not InvalidKeySpecException.
    validateKeySpec(keySpec);

    CASTSecretKey secretKey = new CASTSecretKey();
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

    // The match ignores case, so "cast" and "Cast" are accepted too. A null algorithm yields false
    // instead of throwing.
    return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }// isAlgorithmAccepted()

}// CastKeyFactory
