/*
 * Accepts only a SecretKeySpec whose algorithm is RC2 and turns its raw bytes into an RC2 secret
 * key template, which SecretKeyFactory merges with the caller's attributes and creates on the
 * token.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC2SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class Rc2KeyFactory extends SecretKeyFactory {

  private static final boolean DEBUG = false;
  
  protected final static String ALGORITHM_NAME = "RC2";
  
  public Rc2KeyFactory() {
  }
  
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    validateKeySpec(keySpec);
    
    RC2SecretKey rc2Key = new RC2SecretKey();
    byte[] encodedKeyMaterial = ((SecretKeySpec)keySpec).getEncoded();
    
    rc2Key.getValue().setByteArrayValue(encodedKeyMaterial);
    
    return rc2Key;
  }

  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }

  /**
   * Matching ignores case, so "rc2" passes; a null algorithm is rejected.
   */
  protected boolean isAlgorithmAccepted(String algorithm) {
    return (algorithm != null) && algorithm.equalsIgnoreCase("RC2");
  }

}
