package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class implements the PKCS#11 version of IDEA ciphers. 
 */
public class IdeaCipher extends BlockCipher {


  /**
   * The debug output switch.
   */
  private static final boolean DEBUG = false;  


  /**
   * the name of this cipher.
   */
  protected static final String CIPHER_NAME = "IDEA";

  /**
   * The default mechanism for this cipher.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.IDEA_ECB;


  /**
   * a cache for the supported cipher modes and paddings and their 
   * corresponding mechanisms.
   */
  protected static Hashtable cipherModePaddingMechansims_;
  
  /**
   * a cache for the used PKCS#11 mechanisms.
   */
  protected Mechanism[] usedMechanisms_;
  
  
  /**
   * Check if the key inside IAIKPKCS11SecretKey is an instance of the 
   * required PKCS#11 key class. If not an InvalidKeyException is thrown. 
   * Otherwise this method returns without any action. This is just a 
   * convenience method that does not perform any additional checks.
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    
    // A null key object is a caller error, so it gets a NullPointerException rather than an
    // InvalidKeyException.
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof IDEASecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type IDEASecretKey");        
    }
    
  }

  /**
   * gets the name of this cipher.
   */
  protected String getAlgorithmName() {

    return CIPHER_NAME;

  }

  /**
   * gets the default mechansim for this cipher.
   */
  protected Mechanism getDefaultMechanism() {
    
    return DEFAULT_MECHANISM;
    
  }

  /**
   * Gets the cipher modes and paddings together with their corresponding
   * mechanisms supported by this cipher. Caching variant.
   */
  protected Hashtable getModePaddingMechanisms() {
    
    // The table is static and shared by all instances; the map is fully built before it is
    // published to the field.
    if (cipherModePaddingMechansims_ == null) {
      
      Hashtable modePaddingMechanisms = new Hashtable(3);
      // Keys are lower case, so lookups must use lower-cased "mode/padding" strings; only these
      // three combinations are supported.
      modePaddingMechanisms.put("ecb/nopadding", Mechanism.IDEA_ECB);
      modePaddingMechanisms.put("cbc/nopadding", Mechanism.IDEA_CBC);
      modePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.IDEA_CBC_PAD);
      cipherModePaddingMechansims_ = modePaddingMechanisms;
      
    }
    
    return cipherModePaddingMechansims_;
    
  }

  /**
   * get PKCS#11 mechanisms used by this cipher. Caching variant.
   */ 
  protected Mechanism[] getUsedMechanisms() {
  
    if (usedMechanisms_ == null) {
      
      // The array is cached per instance; callers get the same array on every call.
      usedMechanisms_ = new Mechanism[3];
      usedMechanisms_[0] = Mechanism.IDEA_CBC_PAD;
      usedMechanisms_[1] = Mechanism.IDEA_ECB;
      usedMechanisms_[2] = Mechanism.IDEA_CBC;
      
    }
    
    return usedMechanisms_;
    
  }

  /**
   * Get the cipher block size supported by the underlying PKCS#11 token.
   */
  protected int pkcs11GetBlockSize() {
    
    // IDEA works on 8-byte blocks.
    return 8;
    
  }
  
  /**
   * Get the key size in bits for the given key.
   * @throws InvalidKeyException if the key is not an IAIKPKCS11SecretKey
   *         containing an IDEA secret key.
   */  
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {

    int keySize = -1;

    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    // check its the correct kind of key and if so get its size:
    if (key instanceof IAIKPKCS11SecretKey) {
      
      SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
      
      if (keyObject instanceof IDEASecretKey) {
        
        // this one is ok:
        keySize = 128;
        
      }
      else {
        
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a IDEA secret key but contains: " + 
            keyObject.toString());
      
      }
    }
    else {
      
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + 
          key.toString());
      
    }
    
    return keySize;
    
  }
  
  /**
   * Get the output data size if inputLen bytes are given as input into the 
   * PKCS#11 token for the cipher.
   */
  protected int pkcs11GetOutputSize(int inputLen) {
    
    // A negative inputLen yields -1 instead of a size.
    int outBufferSize = -1;
    
    /* there is one possible attack that can be done on the decyryption
       process with knowing the plaintext size directly. The best thing
       is to always return a buffer size large enough, i.e. 
       input size + 15. */
    if (inputLen >= 0) {
      
      // The result is at least inputLen plus one block, so it also covers added padding; for
      // example 8 input bytes give 23.
      outBufferSize = inputLen + 15;
      
    }
    
    return outBufferSize;
    
  }  

}
