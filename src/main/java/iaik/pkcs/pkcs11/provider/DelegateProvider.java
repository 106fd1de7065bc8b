package iaik.pkcs.pkcs11.provider;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Delegate provider interface, like java.security.Provider.
 */
public interface DelegateProvider {
  
  /**
   * Return a Cipher object.
   *
   * @param algorithm the algorithm name.
   * @return a Cipher object.
   */
  public Cipher getCipher(String algorithm);

  /**
   * Return a KeyAgreement object.
   *
   * @param algorithm the algorithm name.
   * @return a KeyAgreement object.
   */
  public KeyAgreement getKeyAgreement(String algorithm);
  
  /**
   * Return a KeyFactory object.
   *
   * @param algorithm the algorithm name.
   * @return a KeyFactory object.
   */
  public KeyFactory getKeyFactory(String algorithm);

  /**
   * Return a Mac object.
   *
   * @param algorithm the algorithm name.
   * @return a Mac object.
   */
  public Mac getMac(String algorithm);

  /**
   * Return a MessageDigest object.
   *
   * @param algorithm the algorithm name.
   * @return a MessageDigest object.
   */
  public MessageDigest getMessageDigest(String algorithm);

  /**
   * Return a SecretKeyFactory object.
   *
   * @param algorithm the algorithm name.
   * @return a SecretKeyFactory object.
   */
  public SecretKeyFactory getSecretKeyFactory(String algorithm);

  /**
   * Return a SecureRandom object.
   *
   * @param algorithm the algorithm name.
   * @return a SecureRandom object.
   */
  public SecureRandom getSecureRandom(String algorithm);

  /**
   * Return a Signature object.
   *
   * @param algorithm the algorithm name.
   * @return a Signature object.
   */
  public Signature getSignature(String algorithm);
}
