package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This is the CipherSpi implementation for CAST128 ciphers.
 * 
 */
public class Cast128Cipher extends BlockCipher {

  /**
   * Whether/nor to print debug information to the console.
   */
  private final static boolean DEBUG = false;

  /**
   * The name of the base cipher.
   */
  protected final static String CIPHER_NAME = "CAST128";

  /**
   * The default mechanism.
   */
  protected final static Mechanism DEFAULT_MECHANISM = Mechanism.CAST128_ECB;
  
  /**
   * The mechanisms that are to be used by this algorithm.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The supported PKCS#11 modes mapped to the corresponding mechanisms.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject(iaik.pkcs.pkcs11.objects.Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }

    // Both CAST5 and CAST128 key objects are accepted, matching the two branches in
    // pkcs11GetKeySize.
    if (!(keyObject instanceof CAST5SecretKey) && !(keyObject instanceof CAST128SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CAST5SecretKey or CAST128SecretKey");
    }
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getDefaultMechanism()
   */
  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getModePaddingMechanisms()
   */
  protected Hashtable getModePaddingMechanisms() {
    if (cipherModePaddingMechansims_ == null) {
      // The table is static and built lazily, so all instances share one map; keys are lower case
      // to match the lower-cased lookup.
      Hashtable cipherModePaddingMechanisms = new Hashtable(128);
      cipherModePaddingMechanisms.put("ecb/nopadding", Mechanism.CAST128_ECB);
      cipherModePaddingMechanisms.put("cbc/nopadding", Mechanism.CAST128_CBC);
      cipherModePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.CAST128_CBC_PAD);
      cipherModePaddingMechansims_ = cipherModePaddingMechanisms;
    }
    return cipherModePaddingMechansims_;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // The order here matches the rows of getUsedMechanismFeatures in BlockCipher: CBC/PKCS5Pad,
      // ECB/NoPad, CBC/NoPad.
      usedMechanisms_ = new Mechanism[] {
        Mechanism.CAST128_CBC_PAD, 
        Mechanism.CAST128_ECB, 
        Mechanism.CAST128_CBC
      };
    }
    return usedMechanisms_;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize() {
    return 8;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#pkcs11GetKeySize(java.security.Key)
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    int keyLength = -1;

    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey secretKey = (IAIKPKCS11SecretKey) key;
      SecretKey keyObject = (SecretKey) secretKey.getKeyObject();
      if (keyObject instanceof CAST5SecretKey) {
        CAST5SecretKey cast5KeyObject = (CAST5SecretKey) keyObject;
        // The value length is in bytes and the shift by 3 turns it into bits, so a 16 byte key
        // reports 128.
        keyLength = cast5KeyObject.getValueLen().getLongValue().intValue() << 3; /* 8 bits in a Byte */
      } else if (keyObject instanceof CAST128SecretKey) {
        CAST128SecretKey cast128KeyObject = (CAST128SecretKey) keyObject;
        keyLength = cast128KeyObject.getValueLen().getLongValue().intValue() << 3; /* 8 bits in a Byte */
      } else {
        // Any other secret key type inside the wrapper is refused instead of reporting a size for
        // the wrong algorithm.
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a CAST128 secret key but contains: " + keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }

    return keyLength;
  }

  /**
   * Returns the output size needed for the given input length, or -1 for a negative length.
   */
  protected int pkcs11GetOutputSize(int inputLength) {
    /**
     * For encryption: inputlen + blockSize - 1 (max padding)
     * For decryption: inputlen - 1(hidden padding byte)
     * -> So blockSize is also sufficient 
     */
    
    int result = -1;
    if(inputLength >= 0) {
      // The sum reserves 15 extra bytes whatever the block size, so 8 input bytes give 23; a
      // negative length gives -1.
      result = inputLength + 16 - 1;
    }

    return result;
  }

}
