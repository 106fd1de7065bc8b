package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Key factory for Diffie-Hellman keys stored as PKCS#11 objects on a token.
 */
public class DhKeyFactory extends PKCS11KeyFactory {
  
  // keySpecs: 
  // for getKeySpec:
  // javax.crypto.spec.DHPrivateKeySpec, javax.crypto.spec.DHPublicKeySpec, 
  // java.security.spec.PKCS8EncodedKeySpec, java.security.spec.X509EncodedKeySpec

  /**
   * When set to true, debug information is send to System.out.
   */
  private final static boolean DEBUG = false;

  /**
   * The KeyFactoryAlgorithm name.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "DH";

  /**
   * Deliver the algorithm name of the software delegate to use.
   * @return The algorithm 
   */
  protected String getSoftwareDelegateAlgorithm () {
    // The software delegate is looked up under the same algorithm name as this factory.
    return KEY_FACTORY_ALGORITHM_NAME;
  }


  /**
   * Generate a <code>PrivateKey</code> object from the provided
   * <code>KeySpec</code> for the implemented key factory
   * algorithm. The <code>keySpec</code> must be of type
   * <code>javax.crypto.spec.DHPrivateKeySpec</code> 
   * or <code>java.security.spec.PKCS8EncodedKeySpec</code>.
   *
   * @param keySpec The <code>keySpec</code> for generation of a 
   *                <code>PrivateKey</code> object of an 
   *				implemented key factory algorithm.
   * @return The generated <code>PrivateKey</code> object for the
   *         implemented key factory algorithm.
   * @exception NullPointerException if <code>keySpec</code> is null.
   * @exception IllegalArgumentException if the given <code>KeySpec</code>
   *      				 is no <code>PKCS11KeySpec</code>.
   * @exception InvalidKeySpecException If the given key specification
   *					is inappropriate for an instance
   *					of the corresponding key class.
   */
  protected PrivateKey pkcs11GeneratePrivate (KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException ("Argument \"keySpec\" must not be null.");
    }
    // Only the wrapper carries the token template, so a plain KeySpec is refused with an
    // IllegalArgumentException, not an InvalidKeySpecException.
    if (keySpec instanceof PKCS11KeySpec == false) {
      throw new IllegalArgumentException ("Argument \"keySpec\" must be of instance " +
        "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }

    // The spec is stored in the instance field and read again later for getKeyTemplate.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;	
    KeySpec specifiedKeySpec = pkcs11KeySpec_.getKeySpec ();
    byte[] g = null;
    byte[] p = null;
    byte[] x = null;

    if (specifiedKeySpec instanceof DHPrivateKeySpec == true) {
	  
      DHPrivateKeySpec dhPrivateKeySpec = (DHPrivateKeySpec) specifiedKeySpec;

      // take the base, prime and private value from the spec ...
      g = Util.unsignedBigIntergerToByteArray (dhPrivateKeySpec.getG ());
      // PKCS#11 big-integer attributes hold unsigned big-endian bytes, unlike the signed
      // two's-complement form of BigInteger.toByteArray.
      p = Util.unsignedBigIntergerToByteArray (dhPrivateKeySpec.getP ());
      x = Util.unsignedBigIntergerToByteArray (dhPrivateKeySpec.getX ());

    } else if (specifiedKeySpec instanceof PKCS8EncodedKeySpec == true) {
      byte[] encodedPrivateKey = ((PKCS8EncodedKeySpec) specifiedKeySpec).getEncoded ();
      try {
        ASN1 keyInfo = new ASN1 (encodedPrivateKey);

        int version = ((BigInteger) keyInfo.getComponentAt (0).getValue ()).intValue ();

        AlgorithmID keyDesc = new AlgorithmID (keyInfo.getComponentAt (1));

        // privateKey is an OCTET STRING whose contents are themselves the DER encoding of the
        // INTEGER x, so the bytes are parsed a second time.
        byte[] keyData = (byte[]) keyInfo.getComponentAt (2).getValue ();
        ASN1 keyASN1 = new ASN1 (keyData);

        BigInteger x_tmp = (BigInteger) keyASN1.toASN1Object ().getValue ();

        ASN1Object parameter = keyDesc.getParameter ();
        // A missing or NULL parameter field leaves no source for p and g, and the token object
        // cannot be created without them.
        if ((parameter == null) || parameter.isA (ASN.NULL)) {
          // if the parameter is null we do not have and information upon the g and p values 
          throw new InvalidKeySpecException ("The private key spec does not contain " +
            "key parameters, which are required by this key factory.");
        }

        g = null;
        p = null;

        if (parameter.isA (ASN.SEQUENCE)) {
          // this is the other way and contains the g and p parameters ...

          // now get the parameters ...
          if (parameter.countComponents () < 2)  {
            throw new InvalidKeySpecException ("The private key spec could not be parsed. " +
              "The key parameters do not have 2 components.");
          }
        
          // DHParameter lists the prime first and the base second. Only the first two entries are
          // read, so an optional third one (privateValueLength) is accepted and ignored.
          BigInteger p_tmp = (BigInteger) parameter.getComponentAt (0).getValue ();        
          BigInteger g_tmp = (BigInteger) parameter.getComponentAt (1).getValue ();        

          g = Util.unsignedBigIntergerToByteArray (g_tmp);
          p = Util.unsignedBigIntergerToByteArray (p_tmp);
          x = Util.unsignedBigIntergerToByteArray (x_tmp);
        } else {
          throw new InvalidKeySpecException ("The private key spec could not be parsed. " +
              "The key parameters are no ASN.1 SEQUENCE.");
        }

      } catch (CodingException ex) {
        throw new InvalidKeySpecException ("The private key spec could not be parsed: " + ex.toString ());
      }

    } else {
      throw new InvalidKeySpecException ("The actual key spec inside the given " +
        "PKCS11KeySpec must be of type java.security.spec.DHPrivateKeySpec.");
    }

    // now generate the DH private key object
    DHPrivateKey privateKeyTemplate = new DHPrivateKey ();

    // just fill in the given data
    privateKeyTemplate.getBase ().setByteArrayValue (g);
    privateKeyTemplate.getPrime ().setByteArrayValue (p);
    privateKeyTemplate.getValue ().setByteArrayValue (x);

    // any additionally specified attributes in the key template, 
    // if no additional was specified do not generate any ...
    // special and various implementations are takes there ...
    GenericTemplate keyObjectTemplate = new GenericTemplate ();

    // first of all, fill in the parts from the key object template ...
    keyObjectTemplate.addAllPresentAttributes (privateKeyTemplate);
    privateKeyTemplate = null; // to gc fast ...

    // The caller's template is added after the key data here, while the public-key path adds it
    // before; keep this order in mind when changing how attributes are merged.
    iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate ();
    if (keyTemplate != null) {
      keyObjectTemplate.addAllPresentAttributes (keyTemplate);
      keyTemplate = null; // to gc fast ...
    }

    DHPrivateKey privateKey = null;
    // session_ is used right after this call, and every exit below must either finalize it or hand
    // it to the key.
    initializePkcs11Operation ();

    try {      
      // generate the key ...
      privateKey = (DHPrivateKey) session_.createObject (keyObjectTemplate); 
    } catch (TokenException ex) {
      // The session is released before the failure is reported, so a failed createObject leaves no
      // open session behind.
      finalizePkcs11Operation ();
      throw new InvalidKeySpecException ("The private key could not be generated using the given key spec: " + ex.toString ());
    }    
	
    IAIKPKCS11PrivateKey result = IAIKPKCS11PrivateKey.create (tokenManager_, privateKey);
    // A session object exists only while the session that created it stays open, so only a token
    // object lets the factory release its session here.
    if (privateKey.getToken ().getBooleanValue ()) {
      // a token object does not need the session ...
      finalizePkcs11Operation ();
    } else {
      // the key is a session object and needs a session to stay alive. We give it the session ...
      result.setSession (session_);
      // Clearing the field hands ownership of the session to the key, so no later
      // finalizePkcs11Operation call on this factory can close the session the key now depends on.
      session_ = null; // so it is not closed ...
      // The flag is reset along with the field, so the factory counts its operation as ended even
      // though the session stays open under the key.
      pkcs11OperationInitialized_ = false; // it is closed ...
    }
    return result;  
  }

  /**
   * Generate a <code>PublicKey</code> object from the provided
   * <code>KeySpec</code> for the implemented key factory
   * algorithm. The <code>keySpec</code> must be of type
   * <code>javax.crypto.spec.DHPublicKeySpec</code> 
   * or <code>java.security.spec.X509EncodedKeySpec</code>.
   *
   * @param keySpec The <code>keySpec</code> for generation of a 
   *                <code>PublicKey</code> object of an 
   *				implemented key factory algorithm.
   * @return The generated <code>PublicKey</code> object for the
   *         implemented key factory algorithm.
   * @exception NullPointerException if <code>keySpec</code> is null.
   * @exception IllegalArgumentException if the given <code>KeySpec</code>
   *      				 is no <code>PKCS11KeySpec</code>.
   * @exception InvalidKeySpecException If the given key specification
   *					is inappropriate for an instance
   *					of the corresponding key class.
   */
  protected PublicKey pkcs11GeneratePublic (KeySpec keySpec) 
	throws InvalidKeySpecException {

    if (keySpec == null) {
      throw new NullPointerException ("Argument \"keySpec\" must not be null.");
    }
    // Only the wrapper carries the token template, so a plain KeySpec is refused with an
    // IllegalArgumentException, not an InvalidKeySpecException.
    if (keySpec instanceof PKCS11KeySpec == false) {
      throw new IllegalArgumentException ("Argument \"keySpec\" must be of instance " +
        "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }

    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;	
    KeySpec specifiedKeySpec = pkcs11KeySpec_.getKeySpec ();
    byte[] g = null;
    byte[] p = null;
    byte[] y = null;

    if (specifiedKeySpec instanceof DHPublicKeySpec) {
	  
      DHPublicKeySpec dhPublicKeySpec = (DHPublicKeySpec) specifiedKeySpec;

      // take the base, prime and public value from the spec ...
      g = Util.unsignedBigIntergerToByteArray (dhPublicKeySpec.getG ());
      // The values are converted to the unsigned byte form that PKCS#11 big-integer attributes
      // hold.
      p = Util.unsignedBigIntergerToByteArray (dhPublicKeySpec.getP ());
      y = Util.unsignedBigIntergerToByteArray (dhPublicKeySpec.getY ());

    } else if (specifiedKeySpec instanceof X509EncodedKeySpec == true) {
      byte[] encodedPublicKey = ((X509EncodedKeySpec) specifiedKeySpec).getEncoded ();
      // These are declared outside the try so that they survive it; the conversion to unsigned
      // bytes happens only after parsing has succeeded.
      BigInteger y_tmp = null;
      BigInteger p_tmp = null;
      BigInteger g_tmp = null;
      try {
        ASN1 keyInfo = new ASN1 (encodedPublicKey);

        AlgorithmID keyDesc = new AlgorithmID (keyInfo.getComponentAt (0));

        // subjectPublicKey is a BIT STRING whose contents are the DER encoding of the INTEGER y,
        // so they are parsed a second time.
        byte[] keyData = (byte[]) keyInfo.getComponentAt (1).getValue ();
        ASN1 keyASN1 = new ASN1 (keyData);

        y_tmp = (BigInteger) keyASN1.toASN1Object ().getValue ();
        ASN1Object parameter = keyDesc.getParameter ();
        if ((parameter == null) || parameter.isA (ASN.NULL)) {
          // if the parameter is null we do not have and information upon the g and p values 
          throw new InvalidKeySpecException ("The public key spec does not contain " +
            "key parameters, which are required by this key factory.");
        }

        g = null;
        p = null;

        if (parameter.isA (ASN.SEQUENCE)) {
          // this is the other way and contains the g and p parameters ...

          // now get the parameters ...
          if (parameter.countComponents () < 2)  {
            throw new InvalidKeySpecException ("The public key spec could not be parsed. " +
              "The key parameters do not have 2 components.");
          }
        
          // Same DHParameter layout: the prime comes first and the base second; any later entries
          // are ignored.
          p_tmp = (BigInteger) parameter.getComponentAt (0).getValue ();        
          g_tmp = (BigInteger) parameter.getComponentAt (1).getValue ();        
        } else {
          throw new InvalidKeySpecException ("The public key spec could not be parsed. " +
              "The key parameters are no ASN.1 SEQUENCE.");
        }

      } catch (CodingException ex) {
        throw new InvalidKeySpecException ("The public key spec could not be parsed: " + ex.toString ());
      }

      // convert the parsed values to unsigned byte arrays ...
      g = Util.unsignedBigIntergerToByteArray (g_tmp);
      p = Util.unsignedBigIntergerToByteArray (p_tmp);
      y = Util.unsignedBigIntergerToByteArray (y_tmp);
  
    } else {
      throw new InvalidKeySpecException ("The actual key spec inside the given " +
        "PKCS11KeySpec must be of type java.security.spec.DHPublicKeySpec.");
    }

    DHPublicKey publicKeyTemplate = new DHPublicKey ();

    // just fill in the given data
    publicKeyTemplate.getBase ().setByteArrayValue (g);
    publicKeyTemplate.getPrime ().setByteArrayValue (p);
    publicKeyTemplate.getValue ().setByteArrayValue (y);

    // any additionally specified attributes in the key template, 
    // if no additional was specified do not generate any ...
    // special and various implementations are takes there ...
    GenericTemplate keyObjectTemplate = new GenericTemplate ();

    // first of all, fill in the parts from the key object template ...
    iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate ();
    if (keyTemplate != null) {
      keyObjectTemplate.addAllPresentAttributes (keyTemplate);
      keyTemplate = null; // to gc fast ...
    }
    // The key data is added after the caller's template, the reverse of the private-key path.
    keyObjectTemplate.addAllPresentAttributes (publicKeyTemplate);
    publicKeyTemplate = null; // to gc fast ...

    DHPublicKey publicKey = null;
    // session_ is used right after this call, and every exit below must either finalize it or hand
    // it to the key.
    initializePkcs11Operation ();
    
    try {      
      // generate the key ...
      publicKey = (DHPublicKey) session_.createObject (keyObjectTemplate); 
    } catch (TokenException ex) {
      // The session is released before the failure is reported, so a failed createObject leaves no
      // open session behind.
      finalizePkcs11Operation ();
      throw new InvalidKeySpecException ("The public key could not be generated using the given key spec: " + ex.toString ());
    }    

    IAIKPKCS11PublicKey result = IAIKPKCS11PublicKey.create (tokenManager_, publicKey);
    
    // Only a key with CKA_TOKEN true outlives the session; a session key needs the session kept
    // open.
    if (publicKey.getToken ().getBooleanValue ()) {
      // a token object does not need the session ...
      finalizePkcs11Operation ();
    } else {
      // the key is a session object and needs a session to stay alive. We give it the session ...
      result.setSession (session_);
      // Same handoff as for private keys: the session now belongs to the public key and must not
      // be closed through this factory.
      session_ = null; // so it is not closed ...
      pkcs11OperationInitialized_ = false; // it is closed ...
    }
    return result;  
  }


  /**
   * Returns a specification (key material) of the given key object
   * in the requested format.
   *
   * @param key The key.
   * @param keySpecClass The requested key spec class  	
   * @return A <code>KeySpec</code> it could refer to the algorithm
   *		  specific <code>KeySpec</code> interface.
   * @exception InvalidKeySpecException If the given key specification
   *					is inappropriate for the given key
   *					or the given key cannot be dealt with
   *					(e.g. the given key has an unrecognized
   *					format).
   */
  protected KeySpec pkcs11GetKeySpec (java.security.Key key, 
    Class keySpecClass) throws InvalidKeySpecException {

    if (key == null) {
      throw new NullPointerException ("Argument \"key\" must not be null.");
    }    

    if (keySpecClass == null) {
      throw new NullPointerException ("Argument \"keySpecClass\" must not be null.");
    }    

    iaik.pkcs.pkcs11.objects.Key pkcs11KeyObject = null;
    KeySpec result = null;

    if ((keySpecClass.equals (DHPublicKeySpec.class)) == true) {
      
      if (key instanceof IAIKPKCS11PublicKey == false) {
        throw new InvalidKeySpecException ("For this factory, the key must be a IAIKPKCS11PublicKey " +
          "to get a DHPublicKeySpec.");
      }
    
      pkcs11KeyObject = ((IAIKPKCS11PublicKey) key).getKeyObject ();
      if (pkcs11KeyObject instanceof DHPublicKey == false) {
        throw new InvalidKeySpecException ("This factory does only accept DH keys, but the PKCS#11 key object " +
          "in the given key is: " + pkcs11KeyObject);
      }

      DHPublicKey pkcs11Key = (DHPublicKey) pkcs11KeyObject;

      // now just verify that everything is present ...
      verifyPublicKeyExtractable (pkcs11Key);
	  
      ByteArrayAttribute baseAttribute = pkcs11Key.getBase ();
      ByteArrayAttribute primeAttribute = pkcs11Key.getPrime ();
      ByteArrayAttribute valueAttribute = pkcs11Key.getValue ();
  
      byte[] g = baseAttribute.getByteArrayValue ();
      byte[] p = primeAttribute.getByteArrayValue ();
      byte[] y = valueAttribute.getByteArrayValue ();
  
      // Signum 1 reads the token bytes as an unsigned big-endian number, so a leading 0xFF gives
      // 255 and not -1. The spec constructor takes the value first, then p, then g.
      result = new DHPublicKeySpec (new BigInteger (1, y), 
        new BigInteger (1, p), new BigInteger (1, g));

    } else if ((keySpecClass.equals (DHPrivateKeySpec.class)) == true) {
   
      if (key instanceof IAIKPKCS11PrivateKey == false) {
        throw new InvalidKeySpecException ("For this factory, the key must be a IAIKPKCS11PrivateKey " +
          "to get a DHPrivateKeySpec.");
      }
    
      pkcs11KeyObject = ((IAIKPKCS11PrivateKey) key).getKeyObject ();
      if (pkcs11KeyObject instanceof DHPrivateKey == false) {
        throw new InvalidKeySpecException ("This factory does only accept DH keys, but the PKCS#11 key object " +
          "in the given key is: " + pkcs11KeyObject);
      }

      DHPrivateKey pkcs11Key = (DHPrivateKey) pkcs11KeyObject;

      // now just verify that everything is present ...
      verifyPrivateKeyExtractable (pkcs11Key);
	  
      ByteArrayAttribute baseAttribute = pkcs11Key.getBase ();
      ByteArrayAttribute primeAttribute = pkcs11Key.getPrime ();
      ByteArrayAttribute valueAttribute = pkcs11Key.getValue ();
  
      byte[] g = baseAttribute.getByteArrayValue ();
      byte[] p = primeAttribute.getByteArrayValue ();
      byte[] x = valueAttribute.getByteArrayValue ();
  
      // Unsigned reading as above; DHPrivateKeySpec takes x first, then p, then g.
      result = new DHPrivateKeySpec (new BigInteger (1, x), 
        new BigInteger (1, p), new BigInteger (1, g));

    } else if ((keySpecClass.equals (X509EncodedKeySpec.class)) == true) {
   
      // Both the wrapper type and the inner PKCS#11 object type are checked, since only a DH
      // public key object has the base, prime and value read below.
      if (key instanceof IAIKPKCS11PublicKey) {
        pkcs11KeyObject = ((IAIKPKCS11PublicKey) key).getKeyObject ();
        if (pkcs11KeyObject instanceof DHPublicKey) {
          DHPublicKey pkcs11Key = (DHPublicKey) pkcs11KeyObject;

          // now just verify that everything is present ...
          verifyPublicKeyExtractable (pkcs11Key);
  
          ByteArrayAttribute baseAttribute = pkcs11Key.getBase ();
          ByteArrayAttribute primeAttribute = pkcs11Key.getPrime ();
          ByteArrayAttribute valueAttribute = pkcs11Key.getValue ();
  
          byte[] g = baseAttribute.getByteArrayValue ();
          byte[] p = primeAttribute.getByteArrayValue ();
          byte[] y = valueAttribute.getByteArrayValue ();
  
          try {
            // The shared dhKeyAgreement constant is cloned before setParameter, so the p and g of
            // this key never leak into later uses of the constant.
            AlgorithmID keyDesc = (AlgorithmID) AlgorithmID.dhKeyAgreement.clone ();
  
            // the DER encoded public value ...
            BigInteger publicValue = new BigInteger (1, y);
            // The public value goes into the BIT STRING as a DER INTEGER, matching what
            // pkcs11GeneratePublic parses.
            ASN1 derKeyASN1 = new ASN1 (new INTEGER (publicValue));
            byte[] keyData = derKeyASN1.toByteArray ();
            
            // create the parameters for the key ...
            ConstructedType parameters = new SEQUENCE ();
            // The order must stay p first, then g, because the parsing side reads component 0 as
            // the prime.
            parameters.addComponent (new INTEGER (new BigInteger (1, p)));
            parameters.addComponent (new INTEGER (new BigInteger (1, g)));          
            
            keyDesc.setParameter (parameters);

            // create the der encoded key ...
            ConstructedType derKeyInfo = new SEQUENCE ();
  
            // SubjectPublicKeyInfo holds only two parts, the algorithm and then the key bits,
            // which is why the parser reads components 0 and 1.
            derKeyInfo.addComponent (keyDesc.toASN1Object ());
            derKeyInfo.addComponent (new BIT_STRING (keyData));
  
            byte[] encodedKeyInfo = DerCoder.encode (derKeyInfo);
            result = new X509EncodedKeySpec (encodedKeyInfo);
            derKeyInfo = null;
          } catch (CodingException ex) {
            throw new InvalidKeySpecException ("Error during encoding of DH public key: " + ex.toString ());
          }
        } else {
          throw new InvalidKeySpecException ("This factory does only accept DH keys, " +
            "but the PKCS#11 key object in the given key is: " + pkcs11KeyObject);
        }
      } else {      
        throw new InvalidKeySpecException ("For this factory, the key must be a " +
          "IAIKPKCS11PublicKey to get a X509EncodedKeySpec.");
      }

    } else if ((keySpecClass.equals (PKCS8EncodedKeySpec.class)) == true) {
   
      if (key instanceof IAIKPKCS11PrivateKey == false) {
        throw new InvalidKeySpecException ("For this factory, the key must be a IAIKPKCS11PrivateKey " +
          "to get a PKCS8EncodedKeySpec.");
      }

      pkcs11KeyObject = ((IAIKPKCS11PrivateKey) key).getKeyObject ();
      // Both the wrapper type and the inner object type are checked, since only a DH private key
      // object has the base, prime and value read below.
      if (pkcs11KeyObject instanceof DHPrivateKey) {
        DHPrivateKey pkcs11Key = (DHPrivateKey) pkcs11KeyObject;

        // now just verify that everything is present ...
        verifyPrivateKeyExtractable (pkcs11Key);

        ByteArrayAttribute baseAttribute = pkcs11Key.getBase ();
        ByteArrayAttribute primeAttribute = pkcs11Key.getPrime ();
        ByteArrayAttribute valueAttribute = pkcs11Key.getValue ();

        byte[] g = baseAttribute.getByteArrayValue ();
        byte[] p = primeAttribute.getByteArrayValue ();
        byte[] x = valueAttribute.getByteArrayValue ();

        try {
          // Cloned for the same reason as in the public path, so the shared AlgorithmID constant
          // is never changed.
          AlgorithmID keyDesc = (AlgorithmID) AlgorithmID.dhKeyAgreement.clone ();

          // the DER encoded private value ...
          BigInteger privateValue = new BigInteger (1, x);
          ASN1 derKeyASN1 = new ASN1 (new INTEGER (privateValue));
          byte[] keyData = derKeyASN1.toByteArray ();
          
          // create the parameters for the key ...
          ConstructedType parameters = new SEQUENCE ();
          // The order must stay p first, then g, matching the order pkcs11GeneratePrivate expects.
          parameters.addComponent (new INTEGER (new BigInteger (1, p)));
          parameters.addComponent (new INTEGER (new BigInteger (1, g)));     

          keyDesc.setParameter (parameters);

          // create the der encoded key ...
          ConstructedType derKeyInfo = new SEQUENCE ();

          // PrivateKeyInfo version 0 comes first, followed by the algorithm and the OCTET STRING
          // that wraps the DER INTEGER x.
          derKeyInfo.addComponent (new INTEGER (PKCS8_VERSION));
          derKeyInfo.addComponent (keyDesc.toASN1Object ());
          derKeyInfo.addComponent (new OCTET_STRING (keyData));

          byte[] encodedKeyInfo = DerCoder.encode (derKeyInfo);
          result = new PKCS8EncodedKeySpec (encodedKeyInfo);
          derKeyInfo = null;
        } catch (CodingException ex) {
          throw new InvalidKeySpecException ("Error during encoding of DH private key: " + ex.toString ());
        }
      } else {
        throw new InvalidKeySpecException ("This factory does only accept DH keys, " +
          "but the PKCS#11 key object in the given key is: " + pkcs11KeyObject);
      }

    } else {
      throw new InvalidKeySpecException ("The given key spec class is invalid. It must be of " +
        "either DHPublicKeySpec, DHPrivateKeySpec, X509EncodedKeySpec or PKCS8EncodedKeySpec.");
    }
    return result;     
  }

  /**
   * Key translation is not supported by this factory.
   *
   * @param key The key whose provider is unknown or untrusted.
   * @return Never returns.
   * @exception UnsupportedOperationException always.
   */
  protected java.security.Key pkcs11TranslateKey (java.security.Key key) 
	throws InvalidKeyException {

    // The method always throws, whatever key is passed.
    throw new UnsupportedOperationException ("This method is unsupported by this factory.");
  }
  
  /**
   * Verify that the Dh private key is extractable, i.e. check that all attributes for extraction of the
   * key data are present and non-sensitive.
   * @param privateKeyObject The private key of which is to be verified.
   * @exception IAIKPkcs11Exception If a necessary attribute is either not present or sensitive.
   */
  protected void verifyPrivateKeyExtractable (DHPrivateKey privateKeyObject) throws IAIKPkcs11Exception {
    Attribute baseAttribute = privateKeyObject.getBase ();
    Attribute primeAttribute = privateKeyObject.getPrime ();
    Attribute valueAttribute = privateKeyObject.getValue ();

    // Presence is checked for all three attributes before sensitivity, so a missing attribute is
    // reported even when another one is also sensitive.
    if (baseAttribute.isPresent () == false) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a base attribute.");
    }
    if (primeAttribute.isPresent () == false) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a prime attribute.");
    }
    if (valueAttribute.isPresent () == false) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a value attribute.");
    }

    if (baseAttribute.isSensitive ()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object's base attribute is sensitive.");
    }
    if (primeAttribute.isSensitive ()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object's prime attribute is sensitive.");
    }
    if (valueAttribute.isSensitive ()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object's value attribute is sensitive.");
    }
  }  

  /**
   * Verify that the Dh public key is extractable, i.e. check that all attributes for extraction of the
   * key data are present and non-sensitive.
   * @param publicKeyObject The public key of which is to be verified.
   * @exception IAIKPkcs11Exception If a necessary attribute is either not present or sensitive.
   */
  protected void verifyPublicKeyExtractable (DHPublicKey publicKeyObject) throws IAIKPkcs11Exception {
    Attribute baseAttribute = publicKeyObject.getBase ();
    Attribute primeAttribute = publicKeyObject.getPrime ();
    Attribute valueAttribute = publicKeyObject.getValue ();

    // Presence is checked for all three attributes before sensitivity, so a missing attribute is
    // reported even when another one is also sensitive.
    if (baseAttribute.isPresent () == false) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a base attribute.");
    }
    if (primeAttribute.isPresent () == false) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a prime attribute.");
    }
    if (valueAttribute.isPresent () == false) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a value attribute.");
    }

    if (baseAttribute.isSensitive ()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object's base attribute is sensitive.");
    }
    if (primeAttribute.isSensitive ()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object's prime attribute is sensitive.");
    }
    if (valueAttribute.isSensitive ()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 DH key object's value attribute is sensitive.");
    }
  }  

}
