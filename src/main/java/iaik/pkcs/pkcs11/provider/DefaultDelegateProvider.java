package iaik.pkcs.pkcs11.provider;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Delegate provider that takes software engines from the installed providers that are not PKCS#11
 * token providers, and then from BouncyCastle.
 */
public class DefaultDelegateProvider implements DelegateProvider
{
  /**
   * The BouncyCastle provider, asked last.
   */
  protected static Provider bouncyCastle_ = new org.bouncycastle.jce.provider.BouncyCastleProvider();

  /**
   * Returns a new engine from the first provider that has the algorithm.
   *
   * @param engineClass The engine class, e.g. Cipher; its getInstance(String, Provider) is called.
   * @param algorithm The algorithm name.
   * @return The engine, or null if no provider has it.
   */
  protected Object getInstance(Class engineClass, String algorithm)
  {
    // The providers currently installed, in preference order.
    Provider[] providers = Security.getProviders();

    // The extra round past the end tries BouncyCastle last. With 3 installed providers, i = 3
    // picks bouncyCastle_.
    for (int i = 0; i <= providers.length; i++) {
      // BouncyCastle is used even when it is not installed. When it is installed, it may be asked
      // twice.
      Provider provider = (i < providers.length) ? providers[i] : bouncyCastle_;
      // A token provider would delegate back here without end.
      if (IAIKPkcs11.isIAIKPkcs11Provider(provider)) {
        continue;
      }
      try {
        // Calls the static getInstance(String, Provider) of the engine class. A missing algorithm
        // arrives wrapped in InvocationTargetException and is caught below.
        return engineClass.getMethod("getInstance", new Class[] { String.class, Provider.class })
          .invoke(null, new Object[] { algorithm, provider });
      } catch (Exception ex) {
        // Not in this provider; try the next one.
      }
    }

    // No provider, BouncyCastle included, has the algorithm.
    return null;
  }

  /**
   * Return a Cipher object.
   *
   * @param algorithm the algorithm name.
   * @return a Cipher object, or null.
   */
  public Cipher getCipher(String algorithm)
  {
    return (Cipher) getInstance(Cipher.class, algorithm);
  }

  /**
   * Return a KeyAgreement object.
   *
   * @param algorithm the algorithm name.
   * @return a KeyAgreement object, or null.
   */
  public KeyAgreement getKeyAgreement(String algorithm)
  {
    return (KeyAgreement) getInstance(KeyAgreement.class, algorithm);
  }

  /**
   * Return a KeyFactory object.
   *
   * @param algorithm the algorithm name.
   * @return a KeyFactory object, or null.
   */
  public KeyFactory getKeyFactory(String algorithm)
  {
    return (KeyFactory) getInstance(KeyFactory.class, algorithm);
  }

  /**
   * Return a Mac object.
   *
   * @param algorithm the algorithm name.
   * @return a Mac object, or null.
   */
  public Mac getMac(String algorithm)
  {
    return (Mac) getInstance(Mac.class, algorithm);
  }

  /**
   * Return a MessageDigest object.
   *
   * @param algorithm the algorithm name.
   * @return a MessageDigest object, or null.
   */
  public MessageDigest getMessageDigest(String algorithm)
  {
    return (MessageDigest) getInstance(MessageDigest.class, algorithm);
  }

  /**
   * Return a SecretKeyFactory object.
   *
   * @param algorithm the algorithm name.
   * @return a SecretKeyFactory object, or null.
   */
  public SecretKeyFactory getSecretKeyFactory(String algorithm)
  {
    return (SecretKeyFactory) getInstance(SecretKeyFactory.class, algorithm);
  }

  /**
   * Return a SecureRandom object.
   *
   * @param algorithm the algorithm name.
   * @return a SecureRandom object, or null.
   */
  public SecureRandom getSecureRandom(String algorithm)
  {
    return (SecureRandom) getInstance(SecureRandom.class, algorithm);
  }

  /**
   * Return a Signature object.
   *
   * @param algorithm the algorithm name.
   * @return a Signature object, or null.
   */
  public Signature getSignature(String algorithm)
  {
    return (Signature) getInstance(Signature.class, algorithm);
  }
}
