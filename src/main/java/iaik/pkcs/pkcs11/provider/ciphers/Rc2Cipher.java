package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.RC2CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * This class implements the PKCS#11 version of RC2 ciphers. 
 */
public class Rc2Cipher extends BlockCipher {


  /**
   * The debug output switch.
   */
  private static final boolean DEBUG = false;  


  /**
   * the name of this cipher.
   */
  protected static final String CIPHER_NAME = "RC2";

  /**
   * The default mechanism for this cipher.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.RC2_ECB;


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
   * Holds the RC2ParameterSpec for the next encryption process if given.
   */
  protected RC2ParameterSpec rc2ParameterSpec_;
  
  /**
   * Denotes whether the rc2ParameterSpec_ ahs just been set for the 
   * next encryption.
   */
  protected boolean rc2ParameterSpecChanged_;
  
  
  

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
    if (!(keyObject instanceof RC2SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC2SecretKey");        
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
   * Gets a mechanism for the current mode/padding combination.
   * Also it builds in the parameter information regarding 
   * the RC2 parameters. 
   */
  protected Mechanism getMechanism() {
    
    // The mechanism is rebuilt only when mode, padding or the RC2 parameters changed since the
    // last call; otherwise the cached mechanism_ is returned.
    if (modeChanged_ || paddingChanged_ || rc2ParameterSpecChanged_) {
      
      Mechanism mechanism = null;
      try {
        
        mechanism = getMechanismForModeAndPadding();
        
      }
      catch (NoSuchAlgorithmException ex) {
        
        // An unsupported mode/padding combination leaves the mechanism null; pkcs11Init turns that
        // into an exception.
        mechanism = null;
        
      }
      
      // ECB takes only the effective key bits, while CBC additionally needs the IV from the spec.
      if ((mechanism != null) && (mode_.equalsIgnoreCase("ecb")) && (rc2ParameterSpec_ != null)) {
        
        int effectiveKeyBits = rc2ParameterSpec_.getEffectiveKeyBits();
        
        // This sets parameters on the mechanism object returned by the lookup; whether that object
        // is shared with the static table is decided by getMechanismForModeAndPadding.
        mechanism.setParameters(new RC2Parameters(effectiveKeyBits));
        
      } 
      else if ((mechanism != null) && (mode_.equalsIgnoreCase("cbc")) && (rc2ParameterSpec_ != null)) {
        
        int effectiveKeyBits = rc2ParameterSpec_.getEffectiveKeyBits();
        byte[] iv = rc2ParameterSpec_.getIV();    
        
        mechanism.setParameters(new RC2CbcParameters(effectiveKeyBits, iv));
        
      }

      // The change flags are cleared even when the mechanism is null, so a later call without a
      // new change returns null again.
      mechanism_ = mechanism;
      
      modeChanged_ = false;
      paddingChanged_ = false;
      rc2ParameterSpecChanged_ = false;
      
    }

    return mechanism_;
    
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
      modePaddingMechanisms.put("ecb/nopadding", Mechanism.RC2_ECB);
      modePaddingMechanisms.put("cbc/nopadding", Mechanism.RC2_CBC);
      modePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.RC2_CBC_PAD);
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
      usedMechanisms_[0] = Mechanism.RC2_CBC_PAD;
      usedMechanisms_[1] = Mechanism.RC2_ECB;
      usedMechanisms_[2] = Mechanism.RC2_CBC;
      
    }
    
    return usedMechanisms_;
    
  }

  /**
   * Get the cipher block size supported by the underlying PKCS#11 token.
   */
  protected int pkcs11GetBlockSize() {
    
    // RC2 works on 8-byte blocks regardless of key length.
    return 8;
    
  }
  
  /**
   * Returns the IV of the RC2 parameter spec, or null.
   */
  protected byte[] pkcs11GetIV() {
    return (rc2ParameterSpec_ != null ? rc2ParameterSpec_.getIV() : null);
  }

  /**
   * Get the key size in bits for the given key.
   * @throws InvalidKeyException if the key is not an IAIKPKCS11SecretKey
   *         containing an RC2 secret key.
   */  
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {

    int keySize = -1;

    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    // check its the correct kind of key and if so get its size:
    if (key instanceof IAIKPKCS11SecretKey) {
      
      SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
      
      if (keyObject instanceof RC2SecretKey) {
        
        RC2SecretKey rc2Key = (RC2SecretKey) keyObject;
        
        // get its length in byte and make it bit:
        keySize = rc2Key.getValueLen().getLongValue().intValue() << 3;
        
      }
      else {
        
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a RC2 secret key but contains: " + 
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

    // The key object is taken from the provider key and must be an RC2 key before any parameters
    // are stored.
    this.keyObject_ = key_.getKeyObject();
    checkKeyObject(keyObject_);
    
    // check and set the params:
    if (mode_.equalsIgnoreCase("ecb")) {
      
      // ECB also requires an RC2ParameterSpec, because it carries the effective key bits.
      if ((params != null) && (params instanceof RC2ParameterSpec)) {
        
        // there is no random during ecb encryptions:
        this.rc2ParameterSpec_ = (RC2ParameterSpec) params;
        // Setting this flag makes the following getMechanism call rebuild the mechanism with the
        // new parameters.
        this.rc2ParameterSpecChanged_ = true;
        
      }
      else {
        
        throw new InvalidAlgorithmParameterException("RC2ParameterSpec required, but parameterSpecs is: " + params);
        
      }
    }
    else {
      
      // In any mode other than ECB or CBC, params are ignored and the previous spec stays in
      // place.
      if (mode_.equalsIgnoreCase("cbc")) {
        
        if ((params != null) && (params instanceof RC2ParameterSpec)) {
          
          this.rc2ParameterSpec_ = (RC2ParameterSpec) params;
          this.rc2ParameterSpecChanged_ = true;
          
          // The spec and the change flag are already stored when a missing IV is detected and the
          // exception is thrown.
          if (rc2ParameterSpec_.getIV() == null) {
            
            throw new InvalidAlgorithmParameterException("Initialization vector required in RC2ParameterSpec in CBC mode, in the given RC2ParameterSpec it is null.");
            
          }
        } 
        else {
          
          throw new InvalidAlgorithmParameterException("RC2ParameterSpec required, but parameterSpecs is: "+params);
          
        }
      }
    }

    // This must run after the parameter spec is stored, so that the spec is built into the
    // mechanism.
    this.mechanism_ = getMechanism(); // this causes the parameters to be built in correctly.
    
    // A null result means no mechanism exists for the selected mode/padding pair.
    if (this.mechanism_ == null) {
      
      throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not supported: " + mode_ + "/" + padding_);
      
    }

    // set decrypt and encrpyt data:
    initialize();
    
  }

}
