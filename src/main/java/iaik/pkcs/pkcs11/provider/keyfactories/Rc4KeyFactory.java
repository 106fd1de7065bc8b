/*
 * Builds an RC4 secret key template holding the bytes of a validated SecretKeySpec;
 * SecretKeyFactory then adds the caller's attributes and creates the key on the token.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC4SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class Rc4KeyFactory extends SecretKeyFactory {

  private static final boolean DEBUG = false;
  
  protected final static String ALGORITHM_NAME = "RC4";
  
  public Rc4KeyFactory() {
  }
  
  /**
   * validateKeySpec runs first, so the cast below only ever sees a SecretKeySpec whose algorithm
   * is RC4.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    validateKeySpec(keySpec);
    
    RC4SecretKey rc4Key = new RC4SecretKey();
    byte[] encodedKeyMaterial = ((SecretKeySpec)keySpec).getEncoded();
    
    rc4Key.getValue().setByteArrayValue(encodedKeyMaterial);
    
    return rc4Key;
  }

  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }

  protected boolean isAlgorithmAccepted(String algorithm) {
    return (algorithm != null) && algorithm.equalsIgnoreCase("RC4");
  }

}
