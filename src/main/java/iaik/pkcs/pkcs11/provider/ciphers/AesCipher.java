package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This is the CipherSpi implementation for AES ciphers.
 * 
 */
public class AesCipher extends BlockCipher {

  /**
   * Whether/nor to print debug information to the console.
   */
  private final static boolean DEBUG = false;

  /**
   * The name of the base cipher.
   */
  protected final static String CIPHER_NAME = "AES";

  /**
   * The default mechanism.
   */
  protected final static Mechanism DEFAULT_MECHANISM = Mechanism.AES_ECB;
  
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

    // Only AES key objects pass; any other secret key inside the wrapper is refused before
    // initialization.
    if (!(keyObject instanceof AESSecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type AESSecretKey");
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
    // The table is static and built lazily on first call, so all instances share one map once any
    // has asked for it.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable cipherModePaddingMechanisms = new Hashtable(3);
      // Keys are lower-case "mode/padding" strings because getMechanismForModeAndPadding
      // lower-cases its lookup string before searching this table.
      cipherModePaddingMechanisms.put("ecb/nopadding", Mechanism.AES_ECB);
      cipherModePaddingMechanisms.put("cbc/nopadding", Mechanism.AES_CBC);
      cipherModePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.AES_CBC_PAD);
      cipherModePaddingMechansims_ = cipherModePaddingMechanisms;
    }
    return cipherModePaddingMechansims_;
  }
  
  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetOutputSize(int)
   */
  protected int pkcs11GetOutputSize(int inputLength) {
    /**
     * For encryption: inputlen + blockSize - 1 (bytes pending on the token) + blockSize (max padding)
     * For decryption: inputlen + blockSize - 1 (bytes pending on the token)
     */
    
    int result = -1;
    if(inputLength >= 0) {
      // Two blocks less one byte of room, so 17 input bytes give 48; a negative length gives -1.
      result = inputLength + 32 - 1;
    }

    return result;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // The order here matches the rows of getUsedMechanismFeatures in BlockCipher, which lists
      // CBC/PKCS5Pad, ECB/NoPad, CBC/NoPad in that order.
      usedMechanisms_ = new Mechanism[] {
        Mechanism.AES_CBC_PAD, 
        Mechanism.AES_ECB, 
        Mechanism.AES_CBC
      };
    }
    return usedMechanisms_;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize() {
    return 16;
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
      if (keyObject instanceof AESSecretKey) {
        AESSecretKey aesKeyObject = (AESSecretKey) keyObject;
        // The value length is in bytes and the shift by 3 multiplies by 8, so a 16 byte key
        // reports 128 bits.
        keyLength = aesKeyObject.getValueLen().getLongValue().intValue() << 3; /* 8 bits in a Byte */
      } else {
        // A wrapped key object that is not an AES key is rejected here rather than reporting a
        // size for the wrong algorithm.
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a AES secret key but contains: " + keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }

    return keyLength;
  }

}
