/*
 * Moves DSA keys between Java key specs and PKCS#11 key objects on a token, in both directions.
 * The two generate methods unwrap a PKCS11KeySpec and take p, q, g and x or y either from a DSA
 * key spec or by decoding PKCS#8 or X.509 DER. They put those values in a DSA key template, add
 * the caller's template, and create the object through the inherited session_ that
 * initializePkcs11Operation prepares. pkcs11GetKeySpec goes the other way: it reads the attributes
 * back, after one of the verify methods has checked them, and returns them as a plain DSA spec or
 * as DER-encoded bytes.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * PKCS#11-backed DSA key factory that relies on the inherited fields pkcs11KeySpec_, session_,
 * tokenManager_ and pkcs11OperationInitialized_, which each generate call overwrites, so one
 * instance serves one operation at a time.
 */
public class DsaKeyFactory extends PKCS11KeyFactory
{
	
    private static final boolean DEBUG = false;


	/**
	 * Algorithm name handed out by getSoftwareDelegateAlgorithm; the field is static, so every
	 * instance shares it.
	 */
	protected static String KEY_FACTORY_ALGORITHM_NAME = "DSA";

    /**
     * Reads the static field at each call, so it returns whatever value the field holds at that
     * moment.
     */
    protected String getSoftwareDelegateAlgorithm() {
	return KEY_FACTORY_ALGORITHM_NAME;
    }


    /**
     * Creates a DSA private key object on the token from a PKCS11KeySpec that wraps a
     * DSAPrivateKeySpec or a PKCS8EncodedKeySpec; a null spec throws NullPointerException and any
     * other outer type throws IllegalArgumentException, not InvalidKeySpecException.
     */
    protected PrivateKey pkcs11GeneratePrivate (KeySpec keySpec)
	    throws InvalidKeySpecException
    {
	if (keySpec == null)
	{
	    throw new NullPointerException("Argument \"keySpec\" must not be null.");
	}
	if (!(keySpec instanceof PKCS11KeySpec))
	{
	    throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
	}
	// Kept in the inherited field so the caller's key template can be read from it once the key
	// material is collected.
	pkcs11KeySpec_ = (PKCS11KeySpec)keySpec;

	KeySpec wrappedKeySpec = pkcs11KeySpec_.getKeySpec();
	byte[] g;
	byte[] p;
	byte[] q;
	byte[] x;

	if (wrappedKeySpec instanceof DSAPrivateKeySpec)
	{
	    DSAPrivateKeySpec dsaKeySpec = (DSAPrivateKeySpec)wrappedKeySpec;

	    // Each of the four big integers becomes a byte array, the form the PKCS#11 attributes
	    // hold; pkcs11GetKeySpec reads them back with new BigInteger(1, bytes).
	    g = Util.unsignedBigIntergerToByteArray(dsaKeySpec.getG());
	    p = Util.unsignedBigIntergerToByteArray(dsaKeySpec.getP());
	    q = Util.unsignedBigIntergerToByteArray(dsaKeySpec.getQ());
	    x = Util.unsignedBigIntergerToByteArray(dsaKeySpec.getX());
	}
	else if (wrappedKeySpec instanceof PKCS8EncodedKeySpec)
	{
	    byte[] encodedKey = ((PKCS8EncodedKeySpec)wrappedKeySpec).getEncoded();

	    try {
		// PrivateKeyInfo is read as a SEQUENCE of version, algorithm identifier and an OCTET
		// STRING whose content is itself a DER INTEGER holding x.
		ASN1 decodedKey = new ASN1(encodedKey);
		// the version is read but not checked
		((BigInteger)decodedKey.getComponentAt(0).getValue()).intValue();

		AlgorithmID algorithmId = new AlgorithmID(decodedKey.getComponentAt(1));

		// The octet string bytes are decoded a second time because they carry the inner INTEGER,
		// not the raw value of x.
		byte[] encodedKeySpecBytes = (byte[])decodedKey.getComponentAt(2).getValue();
		ASN1 encodedKeySpecAsn1 = new ASN1(encodedKeySpecBytes);
		
		ASN1Object decodedKeySpec = encodedKeySpecAsn1.toASN1Object();
		// A cast that does not match the decoded type throws ClassCastException, which the
		// CodingException handler below does not catch.
		BigInteger xBigInt = (BigInteger)decodedKeySpec.getValue();
		
		// The DSA domain parameters must come from the algorithm identifier, because the inner
		// INTEGER holds only x; both an absent parameter and an ASN.1 NULL are rejected.
		ASN1Object parameters = algorithmId.getParameter();
		if ((parameters == null) || parameters.isA(ASN.NULL))
		{
		    throw new InvalidKeySpecException("The private key spec does not contain key parameters, which are required by this key factory.");
		}
		else
		{
		    if (parameters.isA(ASN.SEQUENCE))
		    {
			// Fewer than three components is an error, but any components past the third are
			// ignored.
			if (parameters.countComponents() < 3)
			{
			    throw new InvalidKeySpecException("The private key spec could not be parsed. The key parameters do not have 3 components.");
			}

			// The parameter SEQUENCE lists p, q, g in that order, unlike the g, p, q order of the
			// local arrays.
			BigInteger pBigInt = (BigInteger)parameters.getComponentAt(0).getValue();
			BigInteger qBigInt = (BigInteger)parameters.getComponentAt(1).getValue();
			BigInteger gBigInt = (BigInteger)parameters.getComponentAt(2).getValue();

			g = Util.unsignedBigIntergerToByteArray(gBigInt);
			p = Util.unsignedBigIntergerToByteArray(pBigInt);
			q = Util.unsignedBigIntergerToByteArray(qBigInt);
			x = Util.unsignedBigIntergerToByteArray(xBigInt);
		    }
		    else
		    {
			throw new InvalidKeySpecException("The private key spec could not be parsed. The key parameters are no ASN.1 SEQUENCE.");
		    }
		}
	    } catch (CodingException ce) {
		throw new InvalidKeySpecException("The private key spec could not be parsed: " + ce.toString());
	    }

	}
	else
	{
	    // Any other wrapped spec type ends here before a session is opened, so nothing needs to be
	    // released.
	    throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec " +
								"must be of type java.security.spec.DSAPrivateKeySpec.");
	}

	// A fresh key object serves only as a holder; setting its four attributes marks them present,
	// so the template below picks them up.
	DSAPrivateKey dsaKeyObject = new DSAPrivateKey();

	ByteArrayAttribute gAttribute = dsaKeyObject.getBase();
	ByteArrayAttribute pAttribute = dsaKeyObject.getPrime();
	ByteArrayAttribute qAttribute = dsaKeyObject.getSubprime();
	ByteArrayAttribute xAttribute = dsaKeyObject.getValue();

	gAttribute.setByteArrayValue(g);
	pAttribute.setByteArrayValue(p);
	qAttribute.setByteArrayValue(q);
	xAttribute.setByteArrayValue(x);

	GenericTemplate keyTemplate = new GenericTemplate();
	// The key material goes in first and the caller's template is added second, which carries
	// settings such as whether the key is a token object.
	keyTemplate.addAllPresentAttributes(dsaKeyObject);
	iaik.pkcs.pkcs11.objects.Object keyTemplateObject = pkcs11KeySpec_.getKeyTemplate();
	if (keyTemplateObject != null)
	{
	    keyTemplate.addAllPresentAttributes(keyTemplateObject);
	}

	// The session is taken only after all parsing has succeeded, so the earlier exceptions never
	// leave an operation open.
	initializePkcs11Operation();

	try {
	    // The template is replaced by the object the token returns, whose attributes, including
	    // the token flag, are read below.
	    dsaKeyObject = (DSAPrivateKey)session_.createObject(keyTemplate);
	} catch (TokenException te) {
	    // The operation is released before the exception is thrown so a failed create does not
	    // keep the session.
	    finalizePkcs11Operation();

	    throw new InvalidKeySpecException("The private key could not be generated using the given key spec: " + te.toString());
	}

	IAIKPKCS11PrivateKey key = IAIKPKCS11PrivateKey.create(tokenManager_, dsaKeyObject);

	// A session object (token flag false) exists only while its PKCS#11 session is open, so the
	// session passes to the key. The factory then drops its reference and clears the flag instead
	// of finalizing, which keeps the object reachable.
	BooleanAttribute tokenAttribute = dsaKeyObject.getToken();
	boolean isTokenObject = tokenAttribute.getBooleanValue();
	if (!isTokenObject)
	{
	    key.setSession(session_);
	    session_ = null;
	    pkcs11OperationInitialized_ = false;
	}
	else
	{
	    // A token object persists on its own, so the session goes back through the normal finalize
	    // path.
	    finalizePkcs11Operation();
	}

	return key;
    }

    /**
     * Public-key counterpart of pkcs11GeneratePrivate: it accepts a DSAPublicKeySpec or an
     * X509EncodedKeySpec and follows the same template, session and token-flag handling.
     */
    protected PublicKey pkcs11GeneratePublic (KeySpec keySpec)
            throws InvalidKeySpecException
    {
	if (keySpec == null)
	{
	    throw new NullPointerException("Argument \"keySpec\" must not be null.");
	}
	if (!(keySpec instanceof PKCS11KeySpec))
	{
	    throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
	}

	byte[] g;
	byte[] p;
	byte[] q;
	byte[] y;

	// The wrapped spec is assigned to the shared field so the caller's template can be fetched
	// after parsing.
	pkcs11KeySpec_ = (PKCS11KeySpec)keySpec;

	KeySpec wrappedKeySpec = pkcs11KeySpec_.getKeySpec();
	if (wrappedKeySpec instanceof DSAPublicKeySpec)
	{
	    DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec)wrappedKeySpec;

	    g = Util.unsignedBigIntergerToByteArray(dsaKeySpec.getG());
	    p = Util.unsignedBigIntergerToByteArray(dsaKeySpec.getP());
	    q = Util.unsignedBigIntergerToByteArray(dsaKeySpec.getQ());
	    y = Util.unsignedBigIntergerToByteArray(dsaKeySpec.getY());
	}
	else if (wrappedKeySpec instanceof X509EncodedKeySpec)
	{
	    byte[] encodedKey = ((X509EncodedKeySpec)wrappedKeySpec).getEncoded();

	    try {
		// SubjectPublicKeyInfo is read as a SEQUENCE of algorithm identifier and BIT STRING;
		// unlike PKCS#8 it has no version, so the indexes start at 0.
		ASN1 decodedKey = new ASN1(encodedKey);

		AlgorithmID algorithmId = new AlgorithmID(decodedKey.getComponentAt(0));
		// The BIT STRING value holds a DER INTEGER carrying y, so it is decoded once more.
		byte[] encodedKeySpecBytes = (byte[])decodedKey.getComponentAt(1).getValue();
		ASN1 encodedKeySpecAsn1 = new ASN1(encodedKeySpecBytes);
		
		ASN1Object decodedKeySpec = encodedKeySpecAsn1.toASN1Object();
		BigInteger yBigInt = (BigInteger)decodedKeySpec.getValue();
		
		ASN1Object parameters = algorithmId.getParameter();
		// Parameters are required here as well; y alone does not define the key.
		if ((parameters == null) || parameters.isA(ASN.NULL))
		{
		    throw new InvalidKeySpecException("The public key spec does not contain key parameters, which are required by this key factory.");
		}
		else
		{
		    if (parameters.isA(ASN.SEQUENCE))
		    {
			// At least p, q and g must be present; extra components are ignored.
			if (parameters.countComponents() < 3)
			{
			    throw new InvalidKeySpecException("The public key spec could not be parsed. The key parameters do not have 3 components.");
			}

			BigInteger pBigInt = (BigInteger)parameters.getComponentAt(0).getValue();
			BigInteger qBigInt = (BigInteger)parameters.getComponentAt(1).getValue();
			BigInteger gBigInt = (BigInteger)parameters.getComponentAt(2).getValue();

			g = Util.unsignedBigIntergerToByteArray(gBigInt);
			p = Util.unsignedBigIntergerToByteArray(pBigInt);
			q = Util.unsignedBigIntergerToByteArray(qBigInt);
			y = Util.unsignedBigIntergerToByteArray(yBigInt);
		    }
		    else
		    {
			throw new InvalidKeySpecException("The public key spec could not be parsed. The key parameters are no ASN.1 SEQUENCE.");
		    }
		}
	    } catch (CodingException ce) {
		throw new InvalidKeySpecException("The public key spec could not be parsed: " + ce.toString());
	    }
	}
	else
	{
	    throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec " +
					      "must be of type java.security.spec.DSAPublicKeySpec.");
	}

	// Holder object whose present attributes become the base of the creation template.
	DSAPublicKey dsaKeyObject = new DSAPublicKey();

	ByteArrayAttribute gAttribute = dsaKeyObject.getBase();
	ByteArrayAttribute pAttribute = dsaKeyObject.getPrime();
	ByteArrayAttribute qAttribute = dsaKeyObject.getSubprime();
	ByteArrayAttribute yAttribute = dsaKeyObject.getValue();

	gAttribute.setByteArrayValue(g);
	pAttribute.setByteArrayValue(p);
	qAttribute.setByteArrayValue(q);
	yAttribute.setByteArrayValue(y);

	GenericTemplate keyTemplate = new GenericTemplate();
	keyTemplate.addAllPresentAttributes(dsaKeyObject);
	// The caller's template attributes are added after the key values.
	iaik.pkcs.pkcs11.objects.Object keyTemplateObject = pkcs11KeySpec_.getKeyTemplate();
	if (keyTemplateObject != null)
	{
	    keyTemplate.addAllPresentAttributes(keyTemplateObject);
	}

	// Opened only after the spec has been fully decoded.
	initializePkcs11Operation();

	try {
	    dsaKeyObject = (DSAPublicKey)session_.createObject(keyTemplate);
	} catch (TokenException te) {
	    finalizePkcs11Operation();

	    throw new InvalidKeySpecException("The public key could not be generated using the given key spec: " + te.toString());
	}

	IAIKPKCS11PublicKey key = IAIKPKCS11PublicKey.create(tokenManager_, dsaKeyObject);

	BooleanAttribute tokenAttribute = dsaKeyObject.getToken();
	boolean isTokenObject = tokenAttribute.getBooleanValue();
	// Same rule as for private keys: a session object keeps its session through the key, while a
	// token object releases it.
	if (!isTokenObject)
	{
	    key.setSession(session_);
	    session_ = null;
	    pkcs11OperationInitialized_ = false;
	}
	else
	{
	    finalizePkcs11Operation();
	}

	return key;
    }

    /**
     * Exports a key created by this provider as one of four spec classes, chosen by exact class
     * equality, so a subclass of a spec class falls through to the final error. Each branch checks
     * the wrapper type and the inner PKCS#11 object type, then extractability, then reads the four
     * attributes.
     */
    protected KeySpec pkcs11GetKeySpec (Key key, Class keySpecClass)
	    throws InvalidKeySpecException
    {
	if (key == null)
	{
	    throw new NullPointerException("Argument \"key\" must not be null.");
	}

	if (keySpecClass == null)
	{
	    throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
	}

	KeySpec returnValue;

	// find out the type of the desired key spec
	if (keySpecClass.equals(DSAPublicKeySpec.class))
	{
	    if (!(key instanceof IAIKPKCS11PublicKey))
	    {
		throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey" +
											"to get a DSAPublicKeySpec.");
	    }

	    // The wrapper exposes the underlying PKCS#11 object, whose cached attributes supply the
	    // values.
	    iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PublicKey)key).getKeyObject();
	    if (!(keyObject instanceof DSAPublicKey))
	    {
		throw new InvalidKeySpecException("This factory does only accept DSA keys, but the PKCS#11 key object" +
														"in the given key is: " + keyObject);
	    }
	    DSAPublicKey dsaKeyObject = (DSAPublicKey)keyObject;

	    // verify that the given key object is extractable
	    verifyPublicKeyExtractable(dsaKeyObject);

	    // Attribute getters return g, p, q and y, which the spec constructor below takes in the
	    // order y, p, q, g.
	    ByteArrayAttribute gAttribute = dsaKeyObject.getBase();
	    ByteArrayAttribute pAttribute = dsaKeyObject.getPrime();
	    ByteArrayAttribute qAttribute = dsaKeyObject.getSubprime();
	    ByteArrayAttribute yAttribute = dsaKeyObject.getValue();

	    byte[] g = gAttribute.getByteArrayValue();
	    byte[] p = pAttribute.getByteArrayValue();
	    byte[] q = qAttribute.getByteArrayValue();
	    byte[] y = yAttribute.getByteArrayValue();

	    // The signum 1 makes each byte array a positive magnitude, so a leading byte 0x80 reads as
	    // 128 rather than -128.
	    returnValue = new DSAPublicKeySpec(new BigInteger(1, y), new BigInteger(1, p), new BigInteger(1, q), new BigInteger(1, g));
	}
	else if (keySpecClass.equals(DSAPrivateKeySpec.class))
	{
	    if (!(key instanceof IAIKPKCS11PrivateKey))
	    {
		throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey " +
											"to get a DSAPrivateKeySpec.");
	    }

	    // Only private keys from this provider have a PKCS#11 object to read the values from.
	    iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PrivateKey)key).getKeyObject();
	    if (!(keyObject instanceof DSAPrivateKey))
	    {
		throw new InvalidKeySpecException("This factory does only accept DSA keys, but the PKCS#11 key object in the given key is: " +
														keyObject);
	    }
	    DSAPrivateKey dsaKeyObject = (DSAPrivateKey)keyObject;

	    // verify that the given key object is extractable
	    verifyPrivateKeyExtractable(dsaKeyObject);

	    ByteArrayAttribute gAttribute = dsaKeyObject.getBase();
	    ByteArrayAttribute pAttribute = dsaKeyObject.getPrime();
	    ByteArrayAttribute qAttribute = dsaKeyObject.getSubprime();
	    ByteArrayAttribute xAttribute = dsaKeyObject.getValue();

	    byte[] g = gAttribute.getByteArrayValue();
	    byte[] p = pAttribute.getByteArrayValue();
	    byte[] q = qAttribute.getByteArrayValue();
	    byte[] x = xAttribute.getByteArrayValue();

	    // Same unsigned conversion; x takes the first argument slot.
	    returnValue = new DSAPrivateKeySpec(new BigInteger(1, x), new BigInteger(1, p), new BigInteger(1, q), new BigInteger(1, g));
	}
	else if (keySpecClass.equals(X509EncodedKeySpec.class))
	{
	    if (!(key instanceof IAIKPKCS11PublicKey))
	    {
		throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey " +
											"to get a X509EncodedKeySpec.");
	    }

	    // A DSA public object is required; any other key object type is rejected.
	    iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PublicKey)key).getKeyObject();
	    if (!(keyObject instanceof DSAPublicKey))
	    {
		throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object " +
														"in the given key is: " + keyObject);
	    }
	    DSAPublicKey dsaKeyObject = (DSAPublicKey)keyObject;

	    // verify that the given key object is extractable
	    verifyPublicKeyExtractable(dsaKeyObject);

	    ByteArrayAttribute gAttribute = dsaKeyObject.getBase();
	    ByteArrayAttribute pAttribute = dsaKeyObject.getPrime();
	    ByteArrayAttribute qAttribute = dsaKeyObject.getSubprime();
	    ByteArrayAttribute yAttribute = dsaKeyObject.getValue();

	    byte[] g = gAttribute.getByteArrayValue();
	    byte[] p = pAttribute.getByteArrayValue();
	    byte[] q = qAttribute.getByteArrayValue();
	    byte[] y = yAttribute.getByteArrayValue();

	    byte[] encodedPublicKey;
	    try {
		// Cloned so the parameters set below land on this copy and not on the shared
		// AlgorithmID.dsa instance.
		AlgorithmID algorithmId = (AlgorithmID)AlgorithmID.dsa.clone();

		// y is DER-encoded as an INTEGER and those bytes become the BIT STRING content, the same
		// layout pkcs11GeneratePublic decodes.
		ASN1 innerBitString = new ASN1(new INTEGER(new BigInteger(1, y)));
		byte[] dsaSubjectPublicKey = innerBitString.toByteArray();
		
		// Parameters are written as p, q, g, matching the order the generate methods read them.
		SEQUENCE algorithmParameters = new SEQUENCE();
		algorithmParameters.addComponent(new INTEGER(new BigInteger(1, p)));
		algorithmParameters.addComponent(new INTEGER(new BigInteger(1, q)));
		algorithmParameters.addComponent(new INTEGER(new BigInteger(1, g)));
		algorithmId.setParameter(algorithmParameters);
		
		// SubjectPublicKeyInfo is built as the algorithm identifier followed by the BIT STRING.
		SEQUENCE keyInformation = new SEQUENCE();
		keyInformation.addComponent(algorithmId.toASN1Object());
		keyInformation.addComponent(new BIT_STRING(dsaSubjectPublicKey));
		encodedPublicKey = DerCoder.encode(keyInformation);
	    } catch (CodingException ce) {
		throw new InvalidKeySpecException("Error during encoding of RSA public key: " + ce.toString());
	    }
	    
	    returnValue = new X509EncodedKeySpec(encodedPublicKey);
	}
	else if (keySpecClass.equals(PKCS8EncodedKeySpec.class))
	{
	    if (!(key instanceof IAIKPKCS11PrivateKey))
	    {
		throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey " +
											"to get a PKCS8EncodedKeySpec.");
	    }

	    // Only a DSA private object passes here.
	    iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PrivateKey)key).getKeyObject();
	    if (!(keyObject instanceof DSAPrivateKey))
	    {
		throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object " +
														"in the given key is: " + keyObject);
	    }
	    DSAPrivateKey dsaKeyObject = (DSAPrivateKey)keyObject;

	    // verify that the given key object is extractable
	    verifyPrivateKeyExtractable(dsaKeyObject);

	    ByteArrayAttribute gAttribute = dsaKeyObject.getBase();
	    ByteArrayAttribute pAttribute = dsaKeyObject.getPrime();
	    ByteArrayAttribute qAttribute = dsaKeyObject.getSubprime();
	    ByteArrayAttribute xAttribute = dsaKeyObject.getValue();

	    byte[] g = gAttribute.getByteArrayValue();
	    byte[] p = pAttribute.getByteArrayValue();
	    byte[] q = qAttribute.getByteArrayValue();
	    byte[] x = xAttribute.getByteArrayValue();

	    byte[] encodedPrivateKey;
	    try {
		// A separate clone again keeps the shared identifier free of these parameters.
		AlgorithmID algorithmId = (AlgorithmID)AlgorithmID.dsa.clone();

		// x is wrapped as a DER INTEGER inside the OCTET STRING, mirroring the double decode in
		// pkcs11GeneratePrivate.
		ASN1 innerOctetString = new ASN1(new INTEGER(new BigInteger(1, x)));
		byte[] dsaPrivateKey = innerOctetString.toByteArray();
		
		SEQUENCE algorithmParameters = new SEQUENCE();
		algorithmParameters.addComponent(new INTEGER(new BigInteger(1, p)));
		algorithmParameters.addComponent(new INTEGER(new BigInteger(1, q)));
		algorithmParameters.addComponent(new INTEGER(new BigInteger(1, g)));
		algorithmId.setParameter(algorithmParameters);
		
		SEQUENCE keyInformation = new SEQUENCE();
		// The version comes first, as pkcs11GeneratePrivate expects at component 0.
		keyInformation.addComponent(new INTEGER(PKCS8_VERSION));
		keyInformation.addComponent(algorithmId.toASN1Object());
		keyInformation.addComponent(new OCTET_STRING(dsaPrivateKey));
		encodedPrivateKey = DerCoder.encode(keyInformation);
	    } catch (CodingException ce) {
		throw new InvalidKeySpecException("Error during encoding of RSA private key: " + ce.toString());
	    }
	    
	    returnValue = new PKCS8EncodedKeySpec(encodedPrivateKey);
	}
	else
	{
	    // Any other requested class is refused after the null checks, without touching the key.
	    throw new InvalidKeySpecException("The given key spec class is invalid. It must be of either " +
			"DSAPublicKeySpec, X509EncodedKeySpec, DSAPrivateKeySpec or PKCS8EncodedKeySpec.");
	}

	return returnValue;
    }

    // this method is unsupported by this class
    protected Key pkcs11TranslateKey (Key key)
	    throws InvalidKeyException
    {
	// Throws an unchecked exception rather than the declared InvalidKeyException, so callers see
	// no checked failure.
	throw new UnsupportedOperationException("This method is unsupported by this factory.");
    }


    /**
     * Checks that g, p, q and x can all be read. Every presence check runs before any sensitivity
     * check, so an attribute that is both missing and sensitive is reported as missing, and the
     * first failure ends the method.
     */
    protected void verifyPrivateKeyExtractable(DSAPrivateKey dsaPrivateKey)
	    throws IAIKPkcs11Exception
    {
	Attribute gAttribute = dsaPrivateKey.getBase();
	Attribute pAttribute = dsaPrivateKey.getPrime();
	Attribute qAttribute = dsaPrivateKey.getSubprime();
	Attribute xAttribute = dsaPrivateKey.getValue();

	// An attribute that is not present was never read from the token, so its byte value could not
	// be exported.
	if (!gAttribute.isPresent())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a base attribute.");
	}
	if (!pAttribute.isPresent())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a prime attribute.");
	}
	if (!qAttribute.isPresent())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a subprime attribute.");
	}
	if (!xAttribute.isPresent())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a value attribute.");
	}
	// A sensitive attribute is treated as unreadable, which blocks export of the private value and
	// of the domain parameters alike.
	if (gAttribute.isSensitive())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object's base attribute is sensitive.");
	}
	if (pAttribute.isSensitive())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object's prime attribute is sensitive.");
	}
	if (qAttribute.isSensitive())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object's subprime attribute is sensitive.");
	}
	if (xAttribute.isSensitive())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object's value attribute is sensitive.");
	}
    }

    /**
     * Public-key counterpart that applies the same presence-then-sensitivity order to g, p, q and
     * y.
     */
    protected void verifyPublicKeyExtractable(DSAPublicKey dsaPublicKey)
	    throws IAIKPkcs11Exception
    {
	Attribute gAttribute = dsaPublicKey.getBase();
	Attribute pAttribute = dsaPublicKey.getPrime();
	Attribute qAttribute = dsaPublicKey.getSubprime();
	Attribute yAttribute = dsaPublicKey.getValue();

	// A missing attribute is reported before any sensitive one.
	if (!gAttribute.isPresent())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a base attribute.");
	}
	if (!pAttribute.isPresent())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a prime attribute.");
	}
	if (!qAttribute.isPresent())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a subprime attribute.");
	}
	if (!yAttribute.isPresent())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a value attribute.");
	}
	// A sensitive public attribute blocks export in the same way it does for private keys.
	if (gAttribute.isSensitive())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object's base attribute is sensitive.");
	}
	if (pAttribute.isSensitive())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object's prime attribute is sensitive.");
	}
	if (qAttribute.isSensitive())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object's subprime attribute is sensitive.");
	}
	if (yAttribute.isSensitive())
	{
	    throw new IAIKPkcs11Exception("The PKCS#11 DSA key object's value attribute is sensitive.");
	}
    }

}
