/*
 * Turns a SecretKeySpec for RC5 into an RC5 secret key template whose value attribute carries the
 * spec's encoded bytes, for SecretKeyFactory to create on the token.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC5SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class Rc5KeyFactory extends SecretKeyFactory {

  private static final boolean DEBUG = false;
  
  protected final static String ALGORITHM_NAME = "RC5";
  
  public Rc5KeyFactory() {
  }
  
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
    validateKeySpec(keySpec);
    
    RC5SecretKey rc5Key = new RC5SecretKey();
    byte[] encodedKeyMaterial = ((SecretKeySpec)keySpec).getEncoded();
    
    rc5Key.getValue().setByteArrayValue(encodedKeyMaterial);
    
    return rc5Key;
  }

  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }

  /**
   * A spec naming "Rc5" passes because the comparison ignores case; null returns false, so
   * validateKeySpec rejects it.
   */
  protected boolean isAlgorithmAccepted(String algorithm) {
    return (algorithm != null) && algorithm.equalsIgnoreCase("RC5");
  }

}
