package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DesEdeKeyFactory is used to translate a DESede SecretKeySpec or DESedeKeySpec into a secret key.
 *
 *
 */
public class DesEdeKeyFactory extends SecretKeyFactory {

  /**
   * Debug flag.
   */
  final private static boolean DEBUG = false;

  /**
   * Name of this algorithm.
   */
  final protected static String ALGORITHM_NAME = "DESede";

  /**
   * Create a new DES2SecretKey (for 16 byte keys) or DES3SecretKey template
   * using a given key spec.
   *
   * @param keySpec
   *          The key specification containing the secret key.
   * @return The new secret key.
   * @exception InvalidKeySpecException
   *              if the given key specification is inappropriate.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    // Validation comes first. A null spec throws NullPointerException, a SecretKeySpec must name
    // an accepted algorithm, and a DESedeKeySpec passes with no further check.
    validateKeySpec(keySpec);
    iaik.pkcs.pkcs11.objects.Object secretKey;

    byte[] key;
    if (keySpec instanceof SecretKeySpec) {
      key = ((SecretKeySpec) keySpec).getEncoded();
    } else if (keySpec instanceof DESedeKeySpec) {
      key = ((DESedeKeySpec) keySpec).getKey();
    } else {
      throw new InvalidKeySpecException("The given key spec is invalid. It must be either a"
          + "SecretKeySpec or a DESedeKeySpec.");
    }

    // Only a 16 byte value becomes a two-key DES2SecretKey, and every other length becomes a
    // DES3SecretKey. DESedeKeySpec.getKey always returns 24 bytes, so the DES2 branch is reached
    // only through a SecretKeySpec.
    if (key.length == 16) {
      secretKey = new DES2SecretKey();
      ((DES2SecretKey) secretKey).getValue().setByteArrayValue(key);
    } else {
      secretKey = new DES3SecretKey();
      ((DES3SecretKey) secretKey).getValue().setByteArrayValue(key);
    }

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

    return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }// isAlgorithmAccepted()

  /**
   * Get the specification (key material) of the provided secret key.
   *
   * @param key
   *          The secret key.
   * @param keySpecClass
   *          The class of the desired key specification. Supported types are
   *          javax.crypto.spec.SecretKeySpec, javax.crypto.spec.DESedeKeySpec, and iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.
   * @return A specification of this secret key.
   * @exception InvalidKeySpecException
   *              if the requested key specification is inappropriate for the
   *              given key (or the key cannot be dissolved into its key material).
   */
  protected KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
    // Both null checks throw NullPointerException rather than InvalidKeySpecException, before any
    // key material is read.
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }

    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey pkcs11Key = (IAIKPKCS11SecretKey) key;
      Key keyObject = pkcs11Key.getKeyObject();
      byte[] bytes = extractKeyMaterial(keyObject);
      KeySpec retval;

      // The equals test demands the exact class, so a subclass of SecretKeySpec falls through to
      // the error below.
      if (keySpecClass.equals(SecretKeySpec.class)) {
        retval = new SecretKeySpec(bytes, getAlgorithmName());
      } else if (keySpecClass.equals(DESedeKeySpec.class)) {
        try {
          // DESedeKeySpec needs at least 24 bytes. A 16 byte DES2 key therefore cannot be returned
          // in this form and ends in InvalidKeySpecException.
          retval = new DESedeKeySpec(bytes);
        } catch (InvalidKeyException e) {
          throw new InvalidKeySpecException("The key value of the given spec is invalid: " + e.toString());
        }
      } else if (keySpecClass.equals(PKCS11KeySpec.class)) {
        SecretKeySpec newSpec = new SecretKeySpec(bytes, getAlgorithmName());
        // The key object must also be a Storage, or this cast throws ClassCastException. The flag
        // is taken from the private attribute and passed once negated and once unchanged. The
        // third argument stays null.
        Storage storage = (Storage) keyObject;
        boolean isPrivate = storage.getPrivate().getBooleanValue();
        retval = new PKCS11KeySpec(newSpec, pkcs11Key
          .getTokenManager(), null, !isPrivate, isPrivate);
      } else {
        throw new InvalidKeySpecException("The given key spec class is invalid. It must be of either"
            + "SecretKeySpec or DESedeKeySpec.");
      }

      return retval;
    } // if we have a PKCS11Key
    // Only keys of this provider are handled. Any other SecretKey ends here, even when
    // keySpecClass names a supported type.
    throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11SecretKey.");
  }// pkcs11GetKeySpec()

  /**
   * Check a given key specification.
   *
   * @param keySpec
   *          The key specification to be checked for validity.
   * @exception InvalidKeySpecException
   *              if the given key specification is inappropriate.
   */
  protected void validateKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    } else if (keySpec instanceof SecretKeySpec) {
      SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;

      String algorithm = secretKeySpec.getAlgorithm();
      // The comparison ignores case, so "desede" passes as well, while any other name for the same
      // cipher is rejected.
      if (!isAlgorithmAccepted(algorithm)) {
        throw new InvalidKeySpecException("The algorithm of the given spec is unsupported: " + algorithm);
      }

      String format = secretKeySpec.getFormat();
      if (!isFormatAccepted(format)) {
        throw new InvalidKeySpecException("The format of the key encoding of the given spec is unsupported: "
            + format);
      }
    } else if (!((keySpec instanceof DESedeKeySpec))) {
      // A spec that is neither a SecretKeySpec nor a DESedeKeySpec is rejected here, so
      // createKeyCreationTemplate only ever sees those two types.
      throw new InvalidKeySpecException("The key spec must be of type javax.crypto.spec.SecretKeySpec.");
    }
  }// validateKeySpec()

}// DesEdeKeyFactory
