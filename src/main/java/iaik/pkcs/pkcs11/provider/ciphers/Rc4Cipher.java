package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the PKCS#11 version of RC4 ciphers. 
 */
public class Rc4Cipher extends PKCS11Cipher {


  /**
   * The debug output switch.
   */
  private static final boolean DEBUG = false;  


  /**
   * the name of this cipher.
   */
  protected static final String CIPHER_NAME = "RC4";

  /**
   * The default mechanism for this cipher.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.RC4;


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
    if (!(keyObject instanceof RC4SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC4SecretKey");        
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
   * Gets the mechanism for this cipher. RC4 has no modes or paddings, 
   * so this is always the default mechanism.
   */
  protected Mechanism getMechanism() {
    
    // RC4 has no mode or padding state, so the mechanism is never rebuilt or cached.
    return DEFAULT_MECHANISM;
    
  }  

  /**
   * RC4 stream ciphers do not support any cipher modes.
   */
  protected boolean isModeSupported(String mode) {
    
    // Because every mode is reported as unsupported, no cipher mode can be set on an RC4 cipher.
    return false;
    
  }

  /**
   * RC4 stream ciphers do not support any padding at all.
   */
  protected boolean isPaddingSupported(String padding) {
    
    // Because every padding is reported as unsupported, no padding can be set on an RC4 cipher.
    return false;
    
  }

  /**
   * Get the cipher block size supported by the underlying PKCS#11 token.
   * This is always 1 for RC4.
   */
  protected int pkcs11GetBlockSize() {
    
    // As a stream cipher, RC4 processes single bytes, so callers never need block alignment.
    return 1;
    
  }

  
  /**
   * Get the key size in bits for the given key.
   * @throws InvalidKeyException if the key is not an IAIKPKCS11SecretKey
   *         containing an RC4 secret key.
   */  
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {

    int keySize = -1;

    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    // check its the correct kind of key and if so get its size:
    if (key instanceof IAIKPKCS11SecretKey) {
      
      SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
      
      if (keyObject instanceof RC4SecretKey) {
        
        RC4SecretKey rc4Key = (RC4SecretKey) keyObject;
        
        // get its length in byte and make it bit:
        keySize = rc4Key.getValueLen().getLongValue().intValue() << 3;
        
      }
      else {
        
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a RC4 secret key but contains: " + 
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
   * token for the cipher. For RC4 this is the same as inputLen.
   */
  protected int pkcs11GetOutputSize(int inputLen) {
    
    // A negative inputLen yields -1 instead of a size.
    int outBufferSize = -1;
    
    if (inputLen >= 0) {
      
      // A stream cipher without padding produces exactly one output byte per input byte.
      outBufferSize = inputLen;
      
    }
    
    return outBufferSize;
    
  }  


  /**
   * Initialize this cipher with the given key.
   */
  protected void pkcs11Init(int opmode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {

    // check argument values:
    if ((opmode != javax.crypto.Cipher.ENCRYPT_MODE) && (opmode != javax.crypto.Cipher.DECRYPT_MODE) && (opmode != javax.crypto.Cipher.UNWRAP_MODE) && (opmode != javax.crypto.Cipher.WRAP_MODE)) {
      
      // Only the four Cipher operation modes are accepted; any other value is rejected before any
      // state is touched.
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
          
    }
    else {
      
      this.operationMode_ = opmode;
      
    }

    // check and set the key:
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      
      throw new InvalidKeyException("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
      
    }
    else {
      
      this.key_ = (IAIKPKCS11SecretKey) key;
      
    }

    this.keyObject_ = key_.getKeyObject();
    // The key type is checked before the parameters, so a wrong key is reported even when params
    // are also invalid.
    checkKeyObject(keyObject_);
    // no parameters allowed for RC4:
    if (params != null) {
      
      // RC4 takes no IV or other parameters, so any non-null spec is rejected.
      throw new InvalidAlgorithmParameterException("This cipher does not support AlgorithmParameterSpec.");
      
    }

    this.mechanism_ = getMechanism();
    
    // getMechanism always returns the constant, so this check only matters if a subclass overrides
    // it.
    if (this.mechanism_ == null) {
      
      throw new IAIKPkcs11Exception("This cipher object is not corretly initialized.");
      
    }

    // set decrypt and encrpyt data:
    initialize();
    
  }

  
}
