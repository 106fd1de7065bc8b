/*
 * Implements the token-side hooks of PKCS11SecretKeyFactory for one secret key algorithm named by
 * a subclass. Generating a key merges the optional template of the PKCS11KeySpec with a
 * subclass-built template carrying the key value, opens a fitting session and creates the object
 * on the token. Reading a key back exports its value as a SecretKeySpec or PKCS11KeySpec.
 * Translating keys is not supported.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class SecretKeyFactory extends PKCS11SecretKeyFactory {

  private static final boolean DEBUG = false;

  /**
   * Subclasses validate the inner spec and return an object whose value attribute holds the key
   * bytes.
   */
  protected abstract iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException;

  /**
   * A missing or sensitive value raises the unchecked IAIKPkcs11Exception rather than
   * InvalidKeySpecException, so a key whose value the token keeps secret cannot be turned into a
   * spec.
   */
  protected byte[] extractKeyMaterial(Key key) throws InvalidKeySpecException {
    ByteArrayAttribute valueAttr = (ByteArrayAttribute) key.getAttributeTable().get(Attribute.VALUE);
    if (!valueAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 key object does not possess a value attribute.");
    }
    if (valueAttr.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 key object's value attribute is sensitive.");
    }
    
    return valueAttr.getByteArrayValue();
  }


  protected abstract String getAlgorithmName();

  protected String getSoftwareDelegateAlgorithm() {
    return getAlgorithmName();
  }

  protected abstract boolean isAlgorithmAccepted(String algorithm);

  protected boolean isFormatAccepted(String format) {
    // no format check is done; every format is accepted
    return true;
  }

  protected SecretKey pkcs11GenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }

    // The spec is kept in a field because initializeSession reads it from there to choose the
    // token manager and the kind of session.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
    iaik.pkcs.pkcs11.objects.Object keyMaterialTemplate = createKeyCreationTemplate(pkcs11KeySpec_.getKeySpec());

    GenericTemplate template = new GenericTemplate();

    iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
    // The caller's template is added before the key material; a null template leaves only the key
    // attributes.
    if (keyTemplate != null) {
      template.addAllPresentAttributes(keyTemplate);
    }

    template.addAllPresentAttributes(keyMaterialTemplate);

    // The session is fetched only after the templates are built, so an invalid spec fails without
    // touching the token.
    initializePkcs11Operation();

    iaik.pkcs.pkcs11.objects.SecretKey secretKeyObject = null;

    try {
      secretKeyObject = (iaik.pkcs.pkcs11.objects.SecretKey) session_.createObject(template);
    } catch (TokenException ex) {
      // The session is given back before throwing, so a failed creation does not keep it.
      finalizePkcs11Operation();
      throw new InvalidKeySpecException("The public key could not be generated using the given key spec: " + ex.toString());
    }
    
    IAIKPKCS11SecretKey secretKey = IAIKPKCS11SecretKey.create(tokenManager_, secretKeyObject);
    
    // A session object (token attribute false) lasts only as long as its PKCS#11 session. The
    // session therefore passes to the key, and session_ is cleared so finalizePkcs11Operation and
    // finalize do not dispose it. A token object outlives the session, which is returned.
    if (!secretKeyObject.getToken().getBooleanValue()) {
      secretKey.setSession(session_);
      session_ = null;
      pkcs11OperationInitialized_ = false;
    } else {
      finalizePkcs11Operation();
    }
    
    return secretKey;
  }
  
  

  protected KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }
    
    KeySpec keySpec; 
    
    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey secretKey = (IAIKPKCS11SecretKey) key;
      Key secretKeyObject = secretKey.getKeyObject();
      
      byte[] keyMaterial = extractKeyMaterial(secretKeyObject);
      
      // equals compares classes exactly, so a subclass of SecretKeySpec is rejected.
      if (keySpecClass.equals(SecretKeySpec.class)) {
        keySpec = new SecretKeySpec(keyMaterial, getAlgorithmName());
      } else if (keySpecClass.equals(PKCS11KeySpec.class)) {
        SecretKeySpec softwareSecretKeySpec = new SecretKeySpec(keyMaterial, getAlgorithmName());
        // A private key gets a spec asking for a user session and a non-private one a read-only
        // session. For example, a private value of true yields useROSession false and
        // useUserSession true, with no extra template.
        boolean isPrivate = secretKeyObject.getPrivate().getBooleanValue();
        
        keySpec = new PKCS11KeySpec(softwareSecretKeySpec, secretKey.getTokenManager(), null, !isPrivate, isPrivate);
      } else {
        throw new InvalidKeySpecException("The given key spec class is invalid. It must be of SecretKeySpec.");
      }
    } else {
      throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11SecretKey.");
    }
    
    return keySpec;
  }

  protected SecretKey pkcs11TranslateKey(SecretKey key) throws InvalidKeyException {
    // Always throws the unchecked UnsupportedOperationException rather than InvalidKeyException.
    throw new UnsupportedOperationException("This method is unsupported by this factory.");
  }

  // validate given key spec and throw exception if problem occurs
  protected void validateKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    
    if (keySpec instanceof SecretKeySpec) {
      SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;

      // Which algorithm names pass is decided by the subclass's isAlgorithmAccepted.
      String keyMaterialEncodingAlgorithm = secretKeySpec.getAlgorithm();
      if (!isAlgorithmAccepted(keyMaterialEncodingAlgorithm)) {
        throw new InvalidKeySpecException("The algorithm of the given spec is unsupported: " + keyMaterialEncodingAlgorithm);
      }

      // Because isFormatAccepted returns true by default, this check only rejects anything when a
      // subclass overrides that method.
      String format = secretKeySpec.getFormat();
      if (!isFormatAccepted(format)) {
        throw new InvalidKeySpecException("The format of the key encoding of the given spec is unsupported: " + format);
      }
    } else {
      throw new InvalidKeySpecException("The key spec must be of type javax.crypto.spec.SecretKeySpec.");
    }
  }
}
