package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This is the base class for all CipherSpi implementations that use block ciphers.
 * 
 */
public abstract class BlockCipher extends PKCS11Cipher {
  
  /**
   * Whether/nor to print debug information to the console.
   */
  private final static boolean DEBUG = false;
  
  /**
   * The default mode for block ciphers.
   */
  protected final static String DEFAULT_MODE = "ecb";
  
  /**
   * The default padding for block ciphers.
   */
  protected final static String DEFAULT_PADDING = "nopadding";

  /**
   * The supported modes, in lower case.
   */
  protected static Vector supportedModes_;

  /**
   * The supported paddings, in lower case.
   */
  protected static Vector supportedPaddings_;

  /**
   * The PKCS#11 mechanisms for the available modes and padings.
   */
  protected Hashtable modePaddingMechanisms_ = getModePaddingMechanisms();

  /**
   * The initialization vector in case of CBC mode. Otherwise it is null.
   */
  protected IvParameterSpec ivParameterSpec_;
  
  /**
   * Whether the {@link BlockCipher#ivParameterSpec_} changed after the last initialization of this cipher.
   */
  protected boolean ivParameterSpecChanged_;
  
  /**
   * The default constructor of the {@link BlockCipher}. 
   */
  public BlockCipher() {
    // Mode and padding start as ECB and no padding, which matches the "ecb/nopadding" entry every
    // subclass table provides.
    mode_ = getDefaultMode();
    padding_ = getDefaultPadding();
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject(iaik.pkcs.pkcs11.objects.Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }

    if (!(keyObject instanceof SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
    }
  }

  /**
   * @return Returns the default mechanism for this kind of cipher. 
   */
  protected abstract Mechanism getDefaultMechanism();
  
  /**
   * 
   * @return Returns the default mode.
   */
  protected String getDefaultMode() {
    return DEFAULT_MODE;
  }
  
  /**
   * @return Returns the default padding.
   */
  protected String getDefaultPadding() {
    return DEFAULT_PADDING;
  }
  
  /**
   * Returns the mechanism that is currently selected.
   */
  protected Mechanism getMechanism() {
    Mechanism result = null;
    // The mechanism is rebuilt only when mode, padding or IV changed since the last call;
    // otherwise the cached mechanism_ is returned unchanged.
    if (modeChanged_ || paddingChanged_ || ivParameterSpecChanged_) {
      result = null;
      try {
        result = getMechanismForModeAndPadding();  
      } catch(NoSuchAlgorithmException e) {
        // ignore here			    
      }
      
      // Only CBC carries an IV; in ECB any stored IV spec is not attached to the mechanism.
      if ((result != null) && mode_.equalsIgnoreCase("cbc") && (ivParameterSpec_ != null)) {
        result.setParameters(new InitializationVectorParameters(ivParameterSpec_.getIV()));
      }
      // The change flags are cleared even when no mechanism was found, so a later call returns the
      // cached null until something changes again.
      mechanism_ = result;
      modeChanged_ = false;
      paddingChanged_ = false;
      ivParameterSpecChanged_ = false;
    }
    return mechanism_;
  }
  
  /**
   * Returns the PKCS#11 Mechanism for the current mode and padding.
   * @return The PKCS#11 Mechanism for the current mode and padding.
   */
  protected Mechanism getMechanismForModeAndPadding() throws NoSuchAlgorithmException {
    Mechanism result = null;

    StringBuffer modePad = new StringBuffer(16);
    modePad.append(mode_);
    modePad.append('/');
    modePad.append(padding_);
    // Lower-casing lets callers pass mode and padding in any case, for example "CBC/PKCS5Padding"
    // becomes "cbc/pkcs5padding".
    String modePadString = modePad.toString().toLowerCase();

    if (modePaddingMechanisms_.containsKey(modePadString)) {
      result = (Mechanism) modePaddingMechanisms_.get(modePadString);
      if (result != null) {
        // The shared table entry is cloned so that setting IV parameters later never alters the
        // static mechanism used by other instances.
        result = (Mechanism) result.clone();
      } else {
        throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + modePadString);
      }
    } else {
      throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + modePadString);
    }
    return result;
  }

  /**
   * 
   * @return Returns a mapping of PKCS#11 mechanisms to their corresponding modes and padding. 
   */
  protected abstract Hashtable getModePaddingMechanisms();

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanismFeatures()
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      MechanismInfo encryptMechanismInfo = new MechanismInfo();
      encryptMechanismInfo.setEncrypt(true);
      MechanismInfo decryptMechanismInfo = new MechanismInfo();
      decryptMechanismInfo.setDecrypt(true);
      
      // Each row gives the encrypt and decrypt features for the mechanism at the same index in
      // getUsedMechanisms, so both orders must stay in step.
      usedMechanismInfos_ = new MechanismInfo[][] {
        {encryptMechanismInfo, decryptMechanismInfo}, // CBC/PKCS5Pad
        {encryptMechanismInfo, decryptMechanismInfo}, // ECB/NoPad
        {encryptMechanismInfo, decryptMechanismInfo}  // CBC/NoPad
      };
    }
    return usedMechanismInfos_;
  }
  
  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#isModeSupported(java.lang.String)
   */
  protected boolean isModeSupported(String mode) {
    boolean result = false;

    if (mode != null) {    
      // The supported lists are static and built once on first use; entries are lower case, so the
      // argument is lower-cased before the lookup.
      if (supportedModes_ == null) {
        Vector supportedModes = new Vector(2);
        supportedModes.add("ecb");
        supportedModes.add("cbc");
        supportedModes_ = supportedModes;
      }
      result = supportedModes_.contains(mode.toLowerCase());
    }

    return result;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#isPaddingSupported(java.lang.String)
   */
  protected boolean isPaddingSupported(String padding) {
    boolean result = false;

    if (padding != null) {
      if (supportedPaddings_ == null) {
        Vector supportedPaddings = new Vector(2);
        supportedPaddings.add("nopadding");
        supportedPaddings.add("pkcs5padding");
        supportedPaddings_ = supportedPaddings;
      }
      result = supportedPaddings_.contains(padding.toLowerCase());
    }

    return result;
  }

  /**
   * Returns the block size of the block cipher.
   * The default implementation returns -1. The correct values need to be returned by the extending classes.
   */
  protected int pkcs11GetBlockSize() {
    return -1;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetIV()
   */
  protected byte[] pkcs11GetIV() {
    return (ivParameterSpec_ != null ? ivParameterSpec_.getIV() : null);
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetKeySize(java.security.Key)
   */
  protected abstract int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException;
  
  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11Init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void pkcs11Init(int opmode, java.security.Key key,
      AlgorithmParameterSpec parameterSpecs, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException {

    if ((opmode == Cipher.ENCRYPT_MODE) ||
        (opmode == Cipher.DECRYPT_MODE) ||
        (opmode == Cipher.WRAP_MODE) ||
        (opmode == Cipher.UNWRAP_MODE)) {

      if(!(key instanceof IAIKPKCS11SecretKey)) {
        throw new InvalidKeyException("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
      }

      IAIKPKCS11Key iaikPkcs11Key = (IAIKPKCS11SecretKey) key;
      Key secretKeyObject = iaikPkcs11Key.getKeyObject();
      checkKeyObject(secretKeyObject);

      // ECB takes no parameters, so any spec at all is refused rather than silently ignored.
      if (mode_.equalsIgnoreCase("ecb") && parameterSpecs != null) {
        throw new InvalidAlgorithmParameterException(
            "AlgorithmParameterSpec not supported in ECB mode, but parameterSpecs is: "
            + parameterSpecs);
      }
      
      // CBC requires an IvParameterSpec; this check also makes the cast below safe, since ECB has
      // already forced the spec to null.
      if (mode_.equalsIgnoreCase("cbc") && (parameterSpecs == null || !(parameterSpecs instanceof IvParameterSpec))) {
        throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec " +
          "IvParameterSpec required in CBC mode, but parameterSpecs is: " + parameterSpecs);
      }
      
      this.key_ = iaikPkcs11Key;
      this.keyObject_ = secretKeyObject;
      this.operationMode_ = opmode;
      
      this.ivParameterSpec_ = (IvParameterSpec) parameterSpecs;
      // Marking the IV as changed forces getMechanism to rebuild the mechanism with the new IV
      // even when mode and padding are unchanged.
      this.ivParameterSpecChanged_ = true;
      
      this.mechanism_ = getMechanism();
      if (mechanism_ == null) {
        throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not supported: " + 
          mode_ + "/" + padding_);
      }
      
      // All fields including the mechanism are set before initialize runs, since it works from
      // this state.
      this.initialize();
    } else {
      // Any other operation mode is refused before the key is examined.
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
    }
  }


}
