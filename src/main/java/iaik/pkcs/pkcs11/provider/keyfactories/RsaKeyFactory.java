package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN1;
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
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11RsaPrivateKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class implements a java.security.KeyFactory by using a PKCS#11 token.
 */
public class RsaKeyFactory
  extends PKCS11KeyFactory {

  /**
   * The debug switch.
   */
  private final static boolean DEBUG = false;

  /**
   * The version number written into encoded private keys.
   */
  public static final int PKCS1_VERSION = 0;

  /**
   * The name of the software delegate algorithm to this key factory.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "RSA";

  //////////////////////////////////////////////////////////////////////
  // methods of PKCS11KeyFactory class to be implemented:
  //

  /**
   * Get the name of the java.security.KeyFactory algorithm this KeyFactory delegates to.
   * 
   * @return May not return null.
   */
  protected String getSoftwareDelegateAlgorithm () {
    return KEY_FACTORY_ALGORITHM_NAME;
  }


  /**
   * Translate the given public key object via the PKCS#11 token to a
   * java.security.interfaces.PublicKey.
   * 
   * @param publicKeySpec
   *          The public key object to translate.
   * @return Returns the translated java.security.interfaces.PublicKey.
   * @exception InvalidKeySpecException
   *              If the public key object is not valid.
   */
  protected PublicKey pkcs11GeneratePublic (KeySpec publicKeySpec)
    throws InvalidKeySpecException
  {
    if (publicKeySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (publicKeySpec instanceof PKCS11KeySpec == false) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance " +
        "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    pkcs11KeySpec_ = (PKCS11KeySpec) publicKeySpec;
    KeySpec keySpec = pkcs11KeySpec_.getKeySpec();

    byte[] modulus;
    byte[] publicExponent;
    if (keySpec instanceof RSAPublicKeySpec) {
      RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec) keySpec;
      // convert to byte arrays
      modulus = Util.unsignedBigIntergerToByteArray(rsaPublicKeySpec.getModulus());
      publicExponent = Util.unsignedBigIntergerToByteArray(rsaPublicKeySpec.getPublicExponent());
    }
    else if (keySpec instanceof X509EncodedKeySpec) {
      byte[] encoded = ((X509EncodedKeySpec) keySpec).getEncoded();
      try {
        // The encoding is read as a SubjectPublicKeyInfo: component 0 is the algorithm identifier
        // and component 1 the bit string holding the DER encoded RSA public key.
        ASN1 publicKeyInfo = new ASN1(encoded);
        // The algorithm identifier is parsed but not compared with RSA, so any algorithm
        // identifier with a matching inner structure is accepted.
        AlgorithmID algId = new AlgorithmID(publicKeyInfo.getComponentAt(0));
        byte[] rsaPublicKeyBytes = (byte[]) publicKeyInfo.getComponentAt(1).getValue();
        // The inner RSA public key is a sequence of modulus followed by public exponent.
        ASN1 rsaPublicKey = new ASN1(rsaPublicKeyBytes);
        modulus = Util.unsignedBigIntergerToByteArray((BigInteger) rsaPublicKey.getComponentAt(0)
          .getValue());
        publicExponent = Util.unsignedBigIntergerToByteArray((BigInteger) rsaPublicKey
          .getComponentAt(1).getValue());
      }
      catch (CodingException ex) {
        throw new InvalidKeySpecException("The public key spec could not be parsed: " +
          ex.toString());
      }
    }
    else {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec " +
        "must be of type java.security.spec.RSAPublicKeySpec.");
    }

    // The key spec values go into a fresh PKCS#11 RSA public key object first, so its modulus and
    // exponent are the attributes copied into the template below.
    RSAPublicKey tokenPublicKey = new RSAPublicKey();
    tokenPublicKey.getModulus().setByteArrayValue(modulus);
    tokenPublicKey.getPublicExponent().setByteArrayValue(publicExponent);

    GenericTemplate template = new GenericTemplate();
    template.addAllPresentAttributes(tokenPublicKey);

    iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
    if (keyTemplate != null) {
      // The caller's key template is added after the key material, so attributes it sets, such as
      // token or label flags, are merged into the same creation template.
      template.addAllPresentAttributes(keyTemplate);
    }

    // The session opened here must be released on every path: finalized on failure or for token
    // objects, or handed to the returned key for session objects.
    initializePkcs11Operation();

    RSAPublicKey tokenKey;
    try {
      tokenKey = (RSAPublicKey) session_.createObject(template);
    }
    catch (TokenException ex) {
      // The session is finalized before rethrowing, so a failed object creation does not leave the
      // operation initialized.
      finalizePkcs11Operation();
      throw new InvalidKeySpecException("The public key could not be generated using the given " +
        "key spec: " + ex.toString());
    }

    IAIKPKCS11PublicKey result = IAIKPKCS11PublicKey.create(tokenManager_, tokenKey);
    // A token object outlives the session, so the session can be finalized right away.
    if (tokenKey.getToken().getBooleanValue() == true) {
      // token object
      finalizePkcs11Operation();
    }
    else {
      // session object
      // pass session to created object
      result.setSession(session_);
      // A session object exists only while its session stays open, so the session is handed to the
      // returned key and this factory drops its reference without finalizing it. Clearing the flag
      // keeps the next operation from finalizing a session it no longer owns.
      session_ = null;
      pkcs11OperationInitialized_ = false;
    }

    return result;
  }


  /**
   * Translate the given private key object via the PKCS#11 token to a
   * java.security.interfaces.PrivateKey.
   * 
   * @param privateKeySpec
   *          The private key object to translate.
   * @return Returns the translated java.security.interfaces.PrivateKey.
   * @exception InvalidKeySpecException
   *              If the private key object is not valid.
   */
  protected PrivateKey pkcs11GeneratePrivate (KeySpec privateKeySpec)
    throws InvalidKeySpecException
  {
    if (privateKeySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (privateKeySpec instanceof PKCS11KeySpec == false) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance " +
        "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    pkcs11KeySpec_ = (PKCS11KeySpec) privateKeySpec;
    KeySpec keySpec = pkcs11KeySpec_.getKeySpec();

    byte[] modulus;
    byte[] privateExponent;
    byte[] publicExponent = null;
    byte[] prime1 = null;
    byte[] prime2 = null;
    byte[] exponent1 = null;
    byte[] exponent2 = null;
    byte[] coefficient = null;
    if (keySpec instanceof RSAPrivateKeySpec) {
      // The CRT subclass is tested first because every RSAPrivateCrtKeySpec is also an
      // RSAPrivateKeySpec and would otherwise lose its CRT values.
      if (keySpec instanceof RSAPrivateCrtKeySpec) {
        RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = (RSAPrivateCrtKeySpec) keySpec;
        // convert to byte arrays
        modulus = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getModulus());
        privateExponent = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec
          .getPrivateExponent());
        publicExponent = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec
          .getPublicExponent());
        prime1 = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrimeP());
        prime2 = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrimeQ());
        exponent1 = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrimeExponentP());
        exponent2 = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec.getPrimeExponentQ());
        coefficient = Util.unsignedBigIntergerToByteArray(rsaPrivateCrtKeySpec
          .getCrtCoefficient());
      }
      else {
        // A plain private key spec yields only modulus and private exponent; the public exponent
        // and CRT fields stay null and are left out of the template.
        RSAPrivateKeySpec rsaPrivateKeySpec = (RSAPrivateKeySpec) keySpec;
        // convert to byte arrays
        modulus = Util.unsignedBigIntergerToByteArray(rsaPrivateKeySpec.getModulus());
        privateExponent = Util.unsignedBigIntergerToByteArray(rsaPrivateKeySpec
          .getPrivateExponent());
      }
    }
    else if (keySpec instanceof PKCS8EncodedKeySpec) {
      byte[] encoded = ((PKCS8EncodedKeySpec) keySpec).getEncoded();

      try {
        // The encoding is read as a PrivateKeyInfo: version, algorithm identifier, then an octet
        // string holding the RSA private key.
        ASN1 privateKeyInfo = new ASN1(encoded);
        int version = ((BigInteger) privateKeyInfo.getComponentAt(0).getValue()).intValue();
        AlgorithmID algId = new AlgorithmID(privateKeyInfo.getComponentAt(1));
        byte[] privateKeyBytes = (byte[]) privateKeyInfo.getComponentAt(2).getValue();

        ASN1 rsaPrivateKey = new ASN1(privateKeyBytes);
        // The outer version read above is overwritten by the inner one, and neither value is
        // checked.
        version = ((BigInteger) rsaPrivateKey.getComponentAt(0).getValue()).intValue();

        // The inner RSA private key components follow the version in this fixed order: modulus,
        // public exponent, private exponent, prime 1, prime 2, exponent 1, exponent 2 and
        // coefficient.
        BigInteger modulusValue = (BigInteger) rsaPrivateKey.getComponentAt(1).getValue();
        BigInteger publicExponentValue = (BigInteger) rsaPrivateKey.getComponentAt(2).getValue();
        BigInteger privateExponentValue = (BigInteger) rsaPrivateKey.getComponentAt(3).getValue();

        BigInteger prime1Value = (BigInteger) rsaPrivateKey.getComponentAt(4).getValue();
        BigInteger prime2Value = (BigInteger) rsaPrivateKey.getComponentAt(5).getValue();
        BigInteger exponent1Value = (BigInteger) rsaPrivateKey.getComponentAt(6).getValue();
        BigInteger exponent2Value = (BigInteger) rsaPrivateKey.getComponentAt(7).getValue();
        BigInteger coefficientValue = (BigInteger) rsaPrivateKey.getComponentAt(8).getValue();

        modulus = Util.unsignedBigIntergerToByteArray(modulusValue);
        publicExponent = Util.unsignedBigIntergerToByteArray(publicExponentValue);
        privateExponent = Util.unsignedBigIntergerToByteArray(privateExponentValue);

        prime1 = Util.unsignedBigIntergerToByteArray(prime1Value);
        prime2 = Util.unsignedBigIntergerToByteArray(prime2Value);
        exponent1 = Util.unsignedBigIntergerToByteArray(exponent1Value);
        exponent2 = Util.unsignedBigIntergerToByteArray(exponent2Value);
        coefficient = Util.unsignedBigIntergerToByteArray(coefficientValue);
      }
      catch (CodingException ex) {
        throw new InvalidKeySpecException("The private key spec could not be parsed: " +
          ex.toString());
      }
    }
    else {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec " +
        "must be of type java.security.spec.RSAPrivateKeySpec.");
    }

    GenericTemplate template = new GenericTemplate();
    RSAPrivateKey tokenPrivateKey = new RSAPrivateKey();
    tokenPrivateKey.getModulus().setByteArrayValue(modulus);
    tokenPrivateKey.getPrivateExponent().setByteArrayValue(privateExponent);
    if (publicExponent != null) {
      tokenPrivateKey.getPublicExponent().setByteArrayValue(publicExponent);
    }
    // The CRT attributes are set only as a complete group; if any one is null, none of them is
    // added to the template.
    if ((prime1 != null) && (prime2 != null) && (exponent1 != null) && (exponent2 != null) &&
        (coefficient != null))
    {
      tokenPrivateKey.getPrime1().setByteArrayValue(prime1);
      tokenPrivateKey.getPrime2().setByteArrayValue(prime2);
      tokenPrivateKey.getExponent1().setByteArrayValue(exponent1);
      tokenPrivateKey.getExponent2().setByteArrayValue(exponent2);
      tokenPrivateKey.getCoefficient().setByteArrayValue(coefficient);
    }

    template.addAllPresentAttributes(tokenPrivateKey);

    iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
    if (keyTemplate != null) {
      template.addAllPresentAttributes(keyTemplate);
    }

    initializePkcs11Operation();

    RSAPrivateKey tokenKey;
    try {
      // The created object is cast to an RSA private key, so the template must lead the token to
      // create that key type.
      tokenKey = (RSAPrivateKey) session_.createObject(template);
    }
    catch (TokenException ex) {
      finalizePkcs11Operation();
      // This message names a public key although the failure occurred while creating a private
      // key.
      throw new InvalidKeySpecException("The public key could not be generated using the given " +
        "key spec: " + ex.toString());
    }

    IAIKPKCS11RsaPrivateKey result = new IAIKPKCS11RsaPrivateKey(tokenManager_, tokenKey);
    // As for public keys, a token object releases the session here, while a session object keeps
    // it alive inside the returned key.
    if (tokenKey.getToken().getBooleanValue() == true) {
      // token object
      finalizePkcs11Operation();
    }
    else {
      // session object
      // pass session to created object
      result.setSession(session_);
      session_ = null;
      pkcs11OperationInitialized_ = false;
    }

    return result;
  }


  /**
   * Get a java.security.spec.KeySpec from the given key object.
   * 
   * @param key
   *          The key object to get the key spec of.
   * @param keySpecClass
   *          The class of the requested key spec.
   * @return Returns the corresponding key specification object.
   * @exception InvalidKeySpecException
   *              If the requested key specification is inappropriate for the given key (e.g., the
   *              algorithms of the key or its parameters are unknown to this provider).
   */
  protected KeySpec pkcs11GetKeySpec (Key key, Class keySpecClass)
    throws InvalidKeySpecException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }

    KeySpec result;
    if (keySpecClass.equals(RSAPublicKeySpec.class)) {
      if (key instanceof IAIKPKCS11PublicKey == false) {
        throw new InvalidKeySpecException("For this factory, the key must be a " +
          "IAIKPKCS11PublicKey to get a RSAPublicKeySpec.");
      }
      iaik.pkcs.pkcs11.objects.Key tokenKey = ((IAIKPKCS11PublicKey) key).getKeyObject();

      if (tokenKey instanceof RSAPublicKey == false) {
        throw new InvalidKeySpecException("This factory does only accept RSA keys, but the " +
          "PKCS#11 key object in the given key is: " + tokenKey);
      }

      RSAPublicKey rsaPublicKey = (RSAPublicKey) tokenKey;

      // Reading the attributes requires them to be present and not sensitive; the check throws
      // before any value is converted.
      verifyPublicKeyExtractable(rsaPublicKey);

      ByteArrayAttribute modulusAttribute = rsaPublicKey.getModulus();
      ByteArrayAttribute publicExponentAttribute = rsaPublicKey.getPublicExponent();

      byte[] modulus = modulusAttribute.getByteArrayValue();
      byte[] publicExponent = publicExponentAttribute.getByteArrayValue();

      // The signum 1 makes the token bytes be read as unsigned big endian magnitudes, so a leading
      // high bit does not make a value negative.
      result = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
    }
    else if (keySpecClass.equals(RSAPrivateKeySpec.class)) {
      if (key instanceof IAIKPKCS11PrivateKey == false) {
        throw new InvalidKeySpecException("For this factory, the key must be a " +
          "IAIKPKCS11PrivateKey to get a RSAPrivateKeySpec.");
      }
      iaik.pkcs.pkcs11.objects.Key tokenKey = ((IAIKPKCS11PrivateKey) key).getKeyObject();

      if (tokenKey instanceof RSAPrivateKey == false) {
        throw new InvalidKeySpecException("This factory does only accept RSA keys, but the " +
          "PKCS#11 key object in the given key is: " + tokenKey);
      }

      RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) tokenKey;

      // Only modulus and private exponent are checked here, which is all a plain RSAPrivateKeySpec
      // needs.
      verifyPrivateKeyExtractable(rsaPrivateKey);

      ByteArrayAttribute modulusAttribute = rsaPrivateKey.getModulus();
      ByteArrayAttribute privateExponentAttribute = rsaPrivateKey.getPrivateExponent();

      byte[] modulus = modulusAttribute.getByteArrayValue();
      byte[] privateExponent = privateExponentAttribute.getByteArrayValue();

      result = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
    }
    else if (keySpecClass.equals(RSAPrivateCrtKeySpec.class))
    {
      if (key instanceof IAIKPKCS11PrivateKey == false) {
        throw new InvalidKeySpecException("For this factory, the key must be a " +
          "IAIKPKCS11PrivateKey to get a RSAPrivateCrtKeySpec.");
      }
      iaik.pkcs.pkcs11.objects.Key tokenKey = ((IAIKPKCS11PrivateKey) key).getKeyObject();

      if (tokenKey instanceof RSAPrivateKey == false) {
        throw new InvalidKeySpecException("This factory does only accept RSA keys, but the " +
          "PKCS#11 key object in the given key is: " + tokenKey);
      }

      RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) tokenKey;

      // The CRT spec needs all eight attributes, so every one of them must be present and
      // readable.
      verifyPrivateCRTKeyExtractable(rsaPrivateKey);

      ByteArrayAttribute modulusAttribute = rsaPrivateKey.getModulus();
      ByteArrayAttribute privateExponentAttribute = rsaPrivateKey.getPrivateExponent();
      ByteArrayAttribute publicExponentAttribute = rsaPrivateKey.getPublicExponent();
      ByteArrayAttribute prime1Attribute = rsaPrivateKey.getPrime1();
      ByteArrayAttribute prime2Attribute = rsaPrivateKey.getPrime2();
      ByteArrayAttribute exponent1Attribute = rsaPrivateKey.getExponent1();
      ByteArrayAttribute exponent2Attribute = rsaPrivateKey.getExponent2();
      ByteArrayAttribute coefficientAttribute = rsaPrivateKey.getCoefficient();

      byte[] modulus = modulusAttribute.getByteArrayValue();
      byte[] privateExponent = privateExponentAttribute.getByteArrayValue();
      byte[] publicExponent = publicExponentAttribute.getByteArrayValue();
      byte[] prime1 = prime1Attribute.getByteArrayValue();
      byte[] prime2 = prime2Attribute.getByteArrayValue();
      byte[] exponent1 = exponent1Attribute.getByteArrayValue();
      byte[] exponent2 = exponent2Attribute.getByteArrayValue();
      byte[] coefficient = coefficientAttribute.getByteArrayValue();

      result = new RSAPrivateCrtKeySpec(
        new BigInteger(1, modulus),
        new BigInteger(1, publicExponent),
        new BigInteger(1, privateExponent),
        new BigInteger(1, prime1),
        new BigInteger(1, prime2),
        new BigInteger(1, exponent1),
        new BigInteger(1, exponent2),
        new BigInteger(1, coefficient));
    }
    else if (keySpecClass.equals(X509EncodedKeySpec.class))
    {
      if (key instanceof IAIKPKCS11PublicKey == false) {
        throw new InvalidKeySpecException("For this factory, the key must be a " +
          "IAIKPKCS11PublicKey to get a X509EncodedKeySpec.");
      }
      iaik.pkcs.pkcs11.objects.Key tokenKey = ((IAIKPKCS11PublicKey) key).getKeyObject();

      if (tokenKey instanceof RSAPublicKey == false) {
        throw new InvalidKeySpecException("This factory does only accept RSA keys, but the " +
          "PKCS#11 key object in the given key is: " + tokenKey);
      }

      RSAPublicKey rsaPublicKey = (RSAPublicKey) tokenKey;

      verifyPublicKeyExtractable(rsaPublicKey);

      ByteArrayAttribute modulusAttribute = rsaPublicKey.getModulus();
      ByteArrayAttribute publicExponentAttribute = rsaPublicKey.getPublicExponent();

      byte[] modulus = modulusAttribute.getByteArrayValue();
      byte[] publicExponent = publicExponentAttribute.getByteArrayValue();

      byte[] encoded;
      try {
        // The shared rsaEncryption identifier is cloned so that encoding it does not alter the
        // static instance.
        AlgorithmID algId = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
        ConstructedType publicKey = new SEQUENCE();
        publicKey.addComponent(new INTEGER(new BigInteger(1, modulus)));
        publicKey.addComponent(new INTEGER(new BigInteger(1, publicExponent)));
        // The RSA public key is encoded first because the SubjectPublicKeyInfo carries it as the
        // content of a bit string.
        byte[] rsaPublicKeyBytes = new ASN1(publicKey).toByteArray();

        ConstructedType publicKeyInfo = new SEQUENCE();
        publicKeyInfo.addComponent(algId.toASN1Object());
        publicKeyInfo.addComponent(new BIT_STRING(rsaPublicKeyBytes));

        encoded = DerCoder.encode(publicKeyInfo);
      }
      catch (CodingException ex) {
        throw new InvalidKeySpecException("Error during encoding of RSA public key: " +
          ex.toString());
      }
      result = new X509EncodedKeySpec(encoded);
    }
    else if (keySpecClass.equals(PKCS8EncodedKeySpec.class))
    {
      if (key instanceof IAIKPKCS11PrivateKey == false) {
        throw new InvalidKeySpecException("For this factory, the key must be a " +
          "IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
      }
      iaik.pkcs.pkcs11.objects.Key tokenKey = ((IAIKPKCS11PrivateKey) key).getKeyObject();

      if (tokenKey instanceof RSAPrivateKey == false) {
        throw new InvalidKeySpecException("This factory does only accept RSA keys, but the " +
          "PKCS#11 key object in the given key is: " + tokenKey);
      }

      RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) tokenKey;

      // A PKCS#8 encoding carries the full CRT form, so the CRT check applies even though the
      // request names a general private key encoding.
      verifyPrivateCRTKeyExtractable(rsaPrivateKey);

      ByteArrayAttribute modulusAttribute = rsaPrivateKey.getModulus();
      ByteArrayAttribute privateExponentAttribute = rsaPrivateKey.getPrivateExponent();
      ByteArrayAttribute publicExponentAttribute = rsaPrivateKey.getPublicExponent();
      ByteArrayAttribute prime1Attribute = rsaPrivateKey.getPrime1();
      ByteArrayAttribute prime2Attribute = rsaPrivateKey.getPrime2();
      ByteArrayAttribute exponent1Attribute = rsaPrivateKey.getExponent1();
      ByteArrayAttribute exponent2Attribute = rsaPrivateKey.getExponent2();
      ByteArrayAttribute coefficientAttribute = rsaPrivateKey.getCoefficient();

      byte[] modulus = modulusAttribute.getByteArrayValue();
      byte[] privateExponent = privateExponentAttribute.getByteArrayValue();
      byte[] publicExponent = publicExponentAttribute.getByteArrayValue();
      byte[] prime1 = prime1Attribute.getByteArrayValue();
      byte[] prime2 = prime2Attribute.getByteArrayValue();
      byte[] exponent1 = exponent1Attribute.getByteArrayValue();
      byte[] exponent2 = exponent2Attribute.getByteArrayValue();
      byte[] coefficient = coefficientAttribute.getByteArrayValue();

      byte[] encoded;
      try {
        AlgorithmID algId = (AlgorithmID)AlgorithmID.rsaEncryption.clone();

        ConstructedType rsaPrivateKeyStructure = new SEQUENCE();
        // The inner RSA private key and the outer PrivateKeyInfo both start with version 0.
        rsaPrivateKeyStructure.addComponent(new INTEGER(PKCS1_VERSION));
        rsaPrivateKeyStructure.addComponent(new INTEGER(new BigInteger(1, modulus)));
        rsaPrivateKeyStructure.addComponent(new INTEGER(new BigInteger(1, publicExponent)));
        rsaPrivateKeyStructure.addComponent(new INTEGER(new BigInteger(1, privateExponent)));
        rsaPrivateKeyStructure.addComponent(new INTEGER(new BigInteger(1, prime1)));
        rsaPrivateKeyStructure.addComponent(new INTEGER(new BigInteger(1, prime2)));
        rsaPrivateKeyStructure.addComponent(new INTEGER(new BigInteger(1, exponent1)));
        rsaPrivateKeyStructure.addComponent(new INTEGER(new BigInteger(1, exponent2)));
        rsaPrivateKeyStructure.addComponent(new INTEGER(new BigInteger(1, coefficient)));
        // The RSA private key structure is encoded first because PrivateKeyInfo wraps it in an
        // octet string.
        byte[] rsaPrivateKeyBytes = new ASN1(rsaPrivateKeyStructure).toByteArray();

        ConstructedType privateKeyInfo = new SEQUENCE();
        privateKeyInfo.addComponent(new INTEGER(PKCS8_VERSION));
        privateKeyInfo.addComponent(algId.toASN1Object());
        privateKeyInfo.addComponent(new OCTET_STRING(rsaPrivateKeyBytes));

        encoded = DerCoder.encode(privateKeyInfo);
      }
      catch (CodingException ex) {
        throw new InvalidKeySpecException("Error during encoding of RSA private key: " +
          ex.toString());
      }
      result = new PKCS8EncodedKeySpec(encoded);
    }
    else {
      throw new InvalidKeySpecException("The given key spec class is invalid. It must be of " +
        "either RSAPublicKeySpec, X509EncodedKeySpec, RSAPrivateKeySpec, RSAPrivateCrtKeySpec " +
        "or PKCS8EncodedKeySpec.");
    }

    return result;
  }


  /**
   * Translate the given key object via the PKCS#11 token to a java.security.Key of this provider.
   * 
   * @param key
   *          The key to translate.
   * @return Returns the translated java.security.Key of this provider.
   * @exception InvalidKeyException
   *              If the key object is not valid.
   */
  protected Key pkcs11TranslateKey (Key key)
    throws InvalidKeyException
  {
    // Key translation is not offered by this factory; callers get an unchecked exception instead
    // of an InvalidKeyException.
    throw new UnsupportedOperationException("This method is unsupported by this factory.");
  }


  /**
   * This method checks whether this RSA private CRT key is readable.
   * 
   * @param key
   *          The key to verify readable.
   * @exception IAIKPkcs11Exception
   *              If the key is not readable.
   */
  protected void verifyPrivateCRTKeyExtractable (RSAPrivateKey key)
    throws IAIKPkcs11Exception
  {
    Attribute modulusAttribute = key.getModulus();
    Attribute privateExponentAttribute = key.getPrivateExponent();
    Attribute publicExponentAttribute = key.getPublicExponent();
    Attribute prime1Attribute = key.getPrime1();
    Attribute prime2Attribute = key.getPrime2();
    Attribute exponent1Attribute = key.getExponent1();
    Attribute exponent2Attribute = key.getExponent2();
    Attribute coefficientAttribute = key.getCoefficient();

    // All presence checks run before any sensitivity check, so a missing attribute is reported
    // ahead of a sensitive one.
    if (modulusAttribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a modulus " +
        "attribute.");
    }

    if (privateExponentAttribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a private " +
        "exponent attribute.");
    }

    if (publicExponentAttribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a public " +
        "exponent attribute.");
    }

    if (prime1Attribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a prime 1 " +
        "attribute.");
    }

    if (prime2Attribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a prime 2 " +
        "attribute.");
    }

    if (exponent1Attribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a exponent 1 " +
        "attribute.");
    }

    if (exponent2Attribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a exponent 2 " +
        "attribute.");
    }

    if (coefficientAttribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a CRT " +
        "coefficent attribute.");
    }

    // A sensitive attribute cannot be read from the token, so its value could not be placed into a
    // spec or encoding.
    if (modulusAttribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's modulus attribute is sensitive.");
    }

    if (privateExponentAttribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's private exponent attribute is " +
        "sensitive.");
    }

    if (publicExponentAttribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's public exponent attribute is " +
        "sensitive.");
    }

    if (prime1Attribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's prime 1 attribute is sensitive.");
    }

    if (prime2Attribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's prime 2 attribute is sensitive.");
    }

    if (exponent1Attribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's exponent 1 attribute is " +
        "sensitive.");
    }

    if (exponent2Attribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's exponent 2 attribute is " +
        "sensitive.");
    }

    if (coefficientAttribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's CRT coefficent attribute is " +
        "sensitive.");
    }

  }


  /**
   * This method checks whether this RSA private key is readable.
   * 
   * @param key
   *          The key to verify readable.
   * @exception IAIKPkcs11Exception
   *              If the key is not readable.
   */
  protected void verifyPrivateKeyExtractable (RSAPrivateKey key)
    throws IAIKPkcs11Exception
  {
    Attribute modulusAttribute = key.getModulus();
    Attribute privateExponentAttribute = key.getPrivateExponent();
    // Presence is checked before sensitivity, so a missing attribute is reported first.
    if (modulusAttribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a modulus " +
        "attribute.");
    }
    if (privateExponentAttribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a private " +
        "exponent attribute.");
    }

    if (modulusAttribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's modulus attribute is sensitive.");
    }
    if (privateExponentAttribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's private exponent attribute is " +
        "sensitive.");
    }
  }


  /**
   * This method checks whether this RSA public key is readable.
   * 
   * @param key
   *          The key to verify readable.
   * @exception IAIKPkcs11Exception
   *              If the key is not readable.
   */
  protected void verifyPublicKeyExtractable (RSAPublicKey key)
    throws IAIKPkcs11Exception
  {
    Attribute modulusAttribute = key.getModulus();
    Attribute publicExponentAttribute = key.getPublicExponent();
    // Presence is checked before sensitivity, so a missing attribute is reported first.
    if (modulusAttribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a modulus " +
        "attribute.");
    }
    if (publicExponentAttribute.isPresent() == false) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not possess a public " +
        "exponent attribute.");
    }

    if (modulusAttribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's modulus attribute is sensitive.");
    }
    if (publicExponentAttribute.isSensitive()) {
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object's public exponent attribute is " +
        "sensitive.");
    }
  }

}
