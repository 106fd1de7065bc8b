/*
 * Converts elliptic-curve keys between DER encodings (X.509 SubjectPublicKeyInfo and PKCS#8
 * PrivateKeyInfo) and PKCS#11 ECDSA key objects. The two generate methods work the same way. Each
 * parses the encoding wrapped in a PKCS11KeySpec and fills an attribute template. It then creates
 * the object on the token through a session, which the base class opens from the spec stored in
 * pkcs11KeySpec_. pkcs11GetKeySpec does the reverse: it reads CKA_EC_PARAMS and the point or
 * private value from an existing key object and rebuilds the DER structure. Key translation is not
 * supported.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.Functions;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class EcDsaKeyFactory extends PKCS11KeyFactory {
	private static final boolean DEBUG = false;

	protected static String KEY_FACTORY_ALGORITHM_NAME = "ECDSA";
	protected static final ObjectID OBJECT_ID_EC_KEY = new ObjectID(
			"1.2.840.10045.2.1");
	/**
	 * Template algorithm identifier for both encodings; it is cloned and given the key's own
	 * CKA_EC_PARAMS as its parameter before each use.
	 */
	protected static final AlgorithmID EC_ALGORITHM_ID = new AlgorithmID(
			OBJECT_ID_EC_KEY);

	/**
	 * Version of the inner ECPrivateKey structure. Parsing rejects any other value, and encoding
	 * writes this same INTEGER object.
	 */
	public static final INTEGER EC_PRIVATE_KEY_VERSION = new INTEGER(1);

	/**
	 * The software delegate factory is looked up under this name whenever the spec or key is not a
	 * PKCS#11 one.
	 */
	@Override
	protected String getSoftwareDelegateAlgorithm() {
		return KEY_FACTORY_ALGORITHM_NAME;
	}

	@Override
	protected PrivateKey pkcs11GeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new NullPointerException(
					"Argument \"keySpec\" must not be null.");
		}

		if (!(keySpec instanceof PKCS11KeySpec)) {
			throw new IllegalArgumentException(
					"Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
		}

		this.pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

		// Analyze and parse the key spec.
		KeySpec actualKeySpec = this.pkcs11KeySpec_.getKeySpec();

		byte[] ecParameters = null;
		byte[] ecPrivateKeyValue = null;

		// Only a PKCS#8 encoding is parsed; any other inner spec is rejected rather than handed to
		// the software delegate.
		if (actualKeySpec instanceof PKCS8EncodedKeySpec) {
			PKCS8EncodedKeySpec specificKeySpec = (PKCS8EncodedKeySpec) actualKeySpec;
			byte[] encoded = specificKeySpec.getEncoded();

			try {
				ASN1 keyEncoding = new ASN1(encoded);

				int version = ((BigInteger) keyEncoding.getComponentAt(0)
						.getValue()).intValue();

				AlgorithmID algId = new AlgorithmID(keyEncoding.getComponentAt(1));
				// The AlgorithmIdentifier parameter (a curve OID or explicit curve parameters) is
				// re-encoded to DER, which is the form CKA_EC_PARAMS takes.
				ecParameters = DerCoder.encode(algId.getParameter());

				// Component 2 of PrivateKeyInfo is an OCTET STRING holding a DER ECPrivateKey
				// SEQUENCE: component 0 is the version, and component 1 is the private value as an
				// OCTET STRING.
				SEQUENCE ecPrivateKeyEncoding = (SEQUENCE) DerCoder
						.decode((byte[]) ((OCTET_STRING) keyEncoding
								.getComponentAt(2)).getValue());
				INTEGER ecVersion = (INTEGER) ecPrivateKeyEncoding
						.getComponentAt(0);
				if (!(ecVersion.getValue().equals(EC_PRIVATE_KEY_VERSION
						.getValue()))) {
					throw new InvalidKeySpecException(
							"The encoded private key has an invalid version field: "
									+ ecVersion.toString());
				}

				ecPrivateKeyValue = (byte[]) ((OCTET_STRING) ecPrivateKeyEncoding
						.getComponentAt(1)).getValue();
			} catch (InvalidKeySpecException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new InvalidKeySpecException(
						"The private key spec could not be parsed: "
								+ ex.toString());
			}
		} else {
			throw new InvalidKeySpecException(
					"The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.PKCS8EncodedKeySpec.");
		}

		// Create a PKCS#11 key template.
		ECDSAPrivateKey key = new ECDSAPrivateKey();

		// Only parameters and value are set here; token, class and other attributes can come from
		// the custom template added below.
		key.getEcdsaParams().setByteArrayValue(ecParameters);
		key.getValue().setByteArrayValue(ecPrivateKeyValue);

		// Now use the key template in a PKCS#11 createObject() call.
		GenericTemplate keyTemplate = new GenericTemplate();
		// The key attributes go in first and the caller's custom template second; the public-key
		// method adds them in the opposite order.
		keyTemplate.addAllPresentAttributes(key);

		// Add the custom attributes, if any.
		iaik.pkcs.pkcs11.objects.Object customAttributes = this.pkcs11KeySpec_.getKeyTemplate();
		if (customAttributes != null) {
			keyTemplate.addAllPresentAttributes(customAttributes);
		}

		ECDSAPrivateKey pkcs11PrivateKey;
		// Opens or reuses a session fitting the spec, which may log in as user when the spec asks
		// for a user session.
		this.initializePkcs11Operation();
		try {
			pkcs11PrivateKey = (ECDSAPrivateKey) this.session_
					.createObject(keyTemplate);

			IAIKPKCS11PrivateKey createdKey = IAIKPKCS11PrivateKey.create(
					this.tokenManager_, pkcs11PrivateKey);
			// A session object lives only as long as its session, so that session is handed to the
			// key and the factory drops its reference without closing it. For a token object, the
			// session is disposed.
			if (!pkcs11PrivateKey.getToken().getBooleanValue()) {
				createdKey.setSession(this.session_);
				this.session_ = null;
				this.pkcs11OperationInitialized_ = false;
			} else {
				this.finalizePkcs11Operation();
			}

			return createdKey;
		} catch (TokenException ex) {
			// Disposes the session so a failed createObject does not leave it held by this
			// factory.
			this.finalizePkcs11Operation();
			throw new InvalidKeySpecException(
					"The private key could not be generated using the given key spec: "
							+ ex.toString());
		}
	}

	@Override
	protected PublicKey pkcs11GeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new NullPointerException(
					"Argument \"keySpec\" must not be null.");
		}

		if (!(keySpec instanceof PKCS11KeySpec)) {
			throw new IllegalArgumentException(
					"Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
		}

		this.pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

		// Analyze and parse the key spec.
		KeySpec actualKeySpec = this.pkcs11KeySpec_.getKeySpec();

		byte[] ecParameters = null;
		byte[] ecPoint = null;

		if (actualKeySpec instanceof X509EncodedKeySpec) {
			X509EncodedKeySpec specificKeySpec = (X509EncodedKeySpec) actualKeySpec;
			byte[] encoded = specificKeySpec.getEncoded();

			try {
				ASN1 keyEncoding = new ASN1(encoded);

				AlgorithmID algId = new AlgorithmID(keyEncoding.getComponentAt(0));
				ecParameters = DerCoder.encode(algId.getParameter());

				BIT_STRING ecPointBitString = (BIT_STRING) keyEncoding
						.getComponentAt(1);
				// CKA_EC_POINT holds the point wrapped as a DER OCTET STRING, so the BIT STRING
				// contents are rewrapped. For example, a 65-byte point becomes 04 41 followed by
				// the 65 bytes.
				ecPoint = DerCoder.encode(new OCTET_STRING(
						(byte[]) ecPointBitString.getValue()));
			} catch (Exception ex) {
				throw new InvalidKeySpecException(
						"The public key spec could not be parsed: "
								+ ex.toString());
			}
		} else {
			throw new InvalidKeySpecException(
					"The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.X509EncodedKeySpec.");
		}

		// Create a PKCS#11 key template.
		ECDSAPublicKey key = new ECDSAPublicKey();
		key.getEcdsaParams().setByteArrayValue(ecParameters);
		key.getEcPoint().setByteArrayValue(ecPoint);

		// Now use the key template in a PKCS#11 createObject() call.
		GenericTemplate keyTemplate = new GenericTemplate();

		// Add the custom attributes, if any.
		iaik.pkcs.pkcs11.objects.Object customAttributes = this.pkcs11KeySpec_.getKeyTemplate();
		if (customAttributes != null) {
			keyTemplate.addAllPresentAttributes(customAttributes);
		}

		// Here the key's parameters and point are added after the custom attributes.
		keyTemplate.addAllPresentAttributes(key);

		ECDSAPublicKey pkcs11Key;
		this.initializePkcs11Operation();
		try {
			pkcs11Key = (ECDSAPublicKey) this.session_.createObject(keyTemplate);

			IAIKPKCS11PublicKey createdKey = IAIKPKCS11PublicKey.create(
					this.tokenManager_, pkcs11Key);
			// Same session hand-off as for private keys: a session object keeps its session, and
			// for a token object the session is disposed.
			if (!pkcs11Key.getToken().getBooleanValue()) {
				createdKey.setSession(this.session_);
				this.session_ = null;
				this.pkcs11OperationInitialized_ = false;
			} else {
				this.finalizePkcs11Operation();
			}

			return createdKey;
		} catch (TokenException ex) {
			this.finalizePkcs11Operation();
			throw new InvalidKeySpecException(
					"The public key could not be generated using the given key spec: "
							+ ex.toString());
		}
	}

	@Override
	protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass)
			throws InvalidKeySpecException {
		if (key == null) {
			throw new NullPointerException("Argument \"key\" must not be null.");
		}

		if (keySpecClass == null) {
			throw new NullPointerException(
					"Argument \"keySpecClass\" must not be null.");
		}

		KeySpec returnedKeySpec = null;
		// Only the two encoded spec classes are produced; each one requires the matching IAIK
		// PKCS#11 key type.
		if (keySpecClass.equals(X509EncodedKeySpec.class)) {
			// Encoded public key: DER-encoded SubjectPublicKeyInfo.
			if (key instanceof IAIKPKCS11PublicKey) {
				// Extract the key object.
				IAIKPKCS11PublicKey iaikKey = (IAIKPKCS11PublicKey) key;
				iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikKey.getKeyObject();

				if (pkcs11Key instanceof ECDSAPublicKey) {
					ECDSAPublicKey ecdsaKey = (ECDSAPublicKey) pkcs11Key;

					// Get the required attributes.
					ByteArrayAttribute ecParams = ecdsaKey.getEcdsaParams();
					ByteArrayAttribute ecPoint = ecdsaKey.getEcPoint();

					if (!ecParams.isPresent()) {
						throw new IAIKPkcs11Exception(
								"The PKCS#11 ECDSA key object does not possess a ECDSA parameters attribute.");
					}

					if (!ecPoint.isPresent()) {
						throw new IAIKPkcs11Exception(
								"The PKCS#11 ECDSA key object does not possess a EC point attribute.");
					}

					// Encode them.
					byte[] encodedValue = null;
					try {
						byte[] ecParamValue = ecParams.getByteArrayValue();
						byte[] encodedEcPointValue = ecPoint
								.getByteArrayValue();

						// Cloned so that setParameter does not change the shared static identifier
						// used by every call.
						AlgorithmID algId = (AlgorithmID) EC_ALGORITHM_ID.clone();
						algId.setParameter(new ASN1(ecParamValue).toASN1Object());

						ASN1Object asn1EcPoint = DerCoder
								.decode(encodedEcPointValue);
						// The reverse of the generate path: the stored point must be a DER OCTET
						// STRING, and its contents become the BIT STRING of SubjectPublicKeyInfo.
						if (!asn1EcPoint.isA(ASN.OCTET_STRING)) {
							throw new InvalidKeySpecException(
									"The encoded public key value of the PKCS#11 key is no OCTET STRING: "
											+ Functions
													.toHexString(encodedEcPointValue));
						}
						OCTET_STRING ecPointElement = (OCTET_STRING) asn1EcPoint;

						BIT_STRING ecPointBitString = new BIT_STRING(
								(byte[]) ecPointElement.getValue());

						SEQUENCE publicKeyInfo = new SEQUENCE();
						publicKeyInfo.addComponent(algId.toASN1Object());
						publicKeyInfo.addComponent(ecPointBitString);

						// Yields SEQUENCE { AlgorithmIdentifier with curve parameters, BIT STRING
						// point }, the same layout pkcs11GeneratePublic parses.
						encodedValue = DerCoder.encode(publicKeyInfo);
					} catch (Exception ex) {
						throw new InvalidKeySpecException(
								"Error during encoding of ECDSA public key: "
										+ ex.toString());
					}

					returnedKeySpec = new X509EncodedKeySpec(encodedValue);
				} else {
					throw new InvalidKeySpecException(
							"This factory does only accept ECDSA keys, but the PKCS#11 key object in the given key is: "
									+ pkcs11Key);
				}
			} else {
				throw new InvalidKeySpecException(
						"For this factory, the key must be a IAIKPKCS11PublicKey to get an X509EncodedKeySpec.");
			}
		} else if (keySpecClass.equals(PKCS8EncodedKeySpec.class)) {
			if (key instanceof IAIKPKCS11PrivateKey) {
				// Extract the key object.
				IAIKPKCS11PrivateKey iaikKey = (IAIKPKCS11PrivateKey) key;
				iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikKey.getKeyObject();

				if (pkcs11Key instanceof ECDSAPrivateKey) {
					ECDSAPrivateKey ecdsaKey = (ECDSAPrivateKey) pkcs11Key;

					// Get the required attributes.
					ByteArrayAttribute ecParams = ecdsaKey.getEcdsaParams();
					ByteArrayAttribute ecPrivateKeyValue = ecdsaKey.getValue();

					if (!ecParams.isPresent()) {
						throw new IAIKPkcs11Exception(
								"The PKCS#11 ECDSA key object does not possess a ECDSA parameters attribute.");
					}

					if (!ecPrivateKeyValue.isPresent()) {
						throw new IAIKPkcs11Exception(
								"The PKCS#11 ECDSA key object does not possess a EC point attribute.");
					}

					// Encode them.
					byte[] encodedValue = null;
					try {
						byte[] ecParamValue = ecParams.getByteArrayValue();
						byte[] encodedEcPrivateKeyValue = ecPrivateKeyValue
								.getByteArrayValue();

						AlgorithmID algId = (AlgorithmID) EC_ALGORITHM_ID.clone();
						algId.setParameter(new ASN1(ecParamValue).toASN1Object());

						// Builds PrivateKeyInfo as SEQUENCE { INTEGER 0, AlgorithmIdentifier,
						// OCTET STRING(DER ECPrivateKey) }, where ECPrivateKey is SEQUENCE {
						// INTEGER 1, OCTET STRING value }, mirroring the parse in
						// pkcs11GeneratePrivate.
						SEQUENCE privateKeyInfo = new SEQUENCE();

						privateKeyInfo.addComponent(new INTEGER(PKCS8_VERSION));
						privateKeyInfo.addComponent(algId.toASN1Object());

						SEQUENCE ecPrivateKeyInfo = new SEQUENCE();
						ecPrivateKeyInfo.addComponent(EC_PRIVATE_KEY_VERSION);
						ecPrivateKeyInfo.addComponent(new OCTET_STRING(
								encodedEcPrivateKeyValue));

						privateKeyInfo.addComponent(new OCTET_STRING(
								DerCoder.encode(ecPrivateKeyInfo)));

						encodedValue = DerCoder.encode(privateKeyInfo);
					} catch (Exception ex) {
						throw new InvalidKeySpecException(
								"Error during encoding of ECDSA private key: "
										+ ex.toString());
					}

					returnedKeySpec = new PKCS8EncodedKeySpec(encodedValue);
				} else {
					throw new InvalidKeySpecException(
							"This factory does only accept ECDSA keys, but the PKCS#11 key object in the given key is: "
									+ pkcs11Key);
				}
			} else {
				throw new InvalidKeySpecException(
						"For this factory, the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
			}
		} else {
			throw new InvalidKeySpecException(
					"The given key spec class is invalid. It must be of either X509EncodedKeySpec or PKCS8EncodedKeySpec.");
		}

		return returnedKeySpec;
	}

	/**
	 * engineTranslateKey sends only IAIKPKCS11Key instances here, so translating such a key always
	 * throws; other keys go to the software delegate.
	 */
	@Override
	protected Key pkcs11TranslateKey(Key key) throws InvalidKeyException {
		throw new UnsupportedOperationException(
				"This method is unsupported by this factory.");
	}
}
