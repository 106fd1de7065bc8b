/*
 * Presents the keys and certificates stored on a PKCS#11 token as a Java KeyStore, and writes new
 * entries to the token as persistent objects. Each public query first refreshes the support
 * provider name, then calls ensureCurrentTables, which rebuilds the in-memory alias tables by
 * scanning the token whenever the token was swapped, its free memory changed or the tables were
 * marked stale. The scan pairs private keys with end-user certificates that share their ID, builds
 * issuer chains by subject name, and lists the remaining certificates as trusted entries. Reads go
 * through readSession_ and writes through writeSession_, and the read session reuses the write
 * session when one is open. With the no-argument constructor, engineLoad must run before any other
 * call, because only initialize creates the tables.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.X509AttributeCertificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;

public class TokenKeyStoreSpi extends KeyStoreSpi implements PKCS11EngineClass {

  private static final boolean DEBUG = false;

  public static final String KEY_STORE_TYPE = "TokenKeyStoreSpi";

  /**
   * Token access for all session, login and provider lookups. It is set by the constructor or by
   * engineLoad, and every engine method dereferences it.
   */
  protected TokenManager tokenManager_;

  /**
   * Session used for object searches. It may be the very same object as writeSession_, because
   * openReadSession reuses an open write session.
   */
  protected Session readSession_;

  /**
   * Read-write session used to create, copy, modify and destroy token objects and to search for
   * free IDs. ensureWriteSession opens it lazily.
   */
  protected Session writeSession_;

  /**
   * Every alias known to the store, whether it names a key entry, a key with a certificate chain,
   * or a trusted certificate.
   */
  protected HashSet aliases_;

  /**
   * Maps an alias to the provider key object (an IAIKPKCS11Key wrapper) that engineGetKey returns.
   */
  protected Hashtable keys_;

  /**
   * Maps an alias to its certificate chain. Entry 0 is the certificate of the key under the same
   * alias, followed by its issuers.
   */
  protected Hashtable certificateChains_;

  /**
   * Maps an alias to a certificate listed as a trusted-certificate entry.
   */
  protected Hashtable trustedCertificates_;

  /**
   * Maps an alias to the PKCS#11 key object on the token, which is needed to destroy or update the
   * object when the entry is deleted or replaced.
   */
  protected Hashtable keyAliasToPkcs11ObjectTable_;

  /**
   * Maps an alias to an array of PKCS#11 certificate objects, in the same order as the chain for
   * that alias in certificateChains_.
   */
  protected Hashtable certificateChainAliasToPkcs11ObjectsTable_;

  /**
   * Maps an alias to the PKCS#11 object behind a trusted certificate.
   */
  protected Hashtable trustedCertificateAliasToPkcs11ObjectTable_;

  /**
   * Only updateTables sets this to true, after a full scan. setUpToDate(false) clears it, and so
   * does isUpToDate when the token looks different.
   */
  protected boolean isUpToDate_;

  /**
   * When true, ensureReadSession logs the user in every time, so each scan includes private
   * objects. This is the inverse of the provider's login-on-demand setting.
   */
  protected boolean useUserSession_;

  /**
   * Token info captured at the last scan. isUpToDate and tokenChanged compare against it, and it
   * is reset to null when the token is absent.
   */
  protected TokenInfo infoOfRecentToken_;

  /**
   * The last ID handed out by generateNewID. The next search for a fresh ID continues from this
   * value instead of from zero.
   */
  protected byte[] lastNewID_;

  /**
   * Name of the provider set as the keystore support provider, used for digests and key factories.
   * Null means the default provider lookup is used.
   */
  protected String supportProviderName_;

  protected Mechanism[] usedMechanisms_;

  protected MechanismInfo[] usedMechanismInfos_;
  
  /**
   * The PIN given to engineLoad. engineStore passes it as the old PIN when it sets a new one.
   */
  protected char[] userPIN_; 

  /**
   * Leaves tokenManager_ and all tables null. engineLoad must be called to choose a token manager
   * and create the tables before any other engine method is used.
   */
  public TokenKeyStoreSpi() {
    super();
  }

  public TokenKeyStoreSpi(TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    }
    tokenManager_ = tokenManager;
    // Creates empty tables and, if a token is present, opens a read session right away.
    initialize();
  }

  /**
   * Empties all seven tables but keeps the table objects themselves. It is called before every
   * rescan.
   */
  protected void clearTables() {
    aliases_.clear();
    keys_.clear();
    certificateChains_.clear();
    trustedCertificates_.clear();
    keyAliasToPkcs11ObjectTable_.clear();
    certificateChainAliasToPkcs11ObjectsTable_.clear();
    trustedCertificateAliasToPkcs11ObjectTable_.clear();
  }

  /**
   * Stores one certificate on the token as a public, persistent PKCS#11 certificate object and
   * returns the object the token created. An X.509 certificate gets subject, issuer, serial
   * number, value and an ID. An attribute certificate gets owner, issuer, serial number, attribute
   * types and value, but no ID. Any failure, including an unsupported certificate class, is
   * rethrown as a KeyStoreException carrying only the message text.
   */
  protected iaik.pkcs.pkcs11.objects.Object createCertificate(Certificate java_certificate, byte[] id, char[] givenLabel) throws KeyStoreException {
    if (java_certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    try {
      // The write session must be open and logged in before createObject is called. A failure here
      // surfaces as a KeyStoreException.
      ensureWriteSession();
    } catch (TokenException ex) {
      throw new KeyStoreException(ex.toString());
    }

    try {
      iaik.pkcs.pkcs11.objects.Object pkcs11Certificate = null;
      if (java_certificate instanceof X509Certificate) {
        iaik.x509.X509Certificate certificate;
        if (java_certificate instanceof iaik.x509.X509Certificate) {
          certificate = (iaik.x509.X509Certificate) java_certificate;
        } else {
          // Other X509Certificate implementations are re-parsed from their DER encoding, so the
          // IAIK name and fingerprint methods become available.
          certificate = new iaik.x509.X509Certificate(java_certificate.getEncoded());
        }
        // Without a given ID, the ID is derived from the public key: SHA-1 of the RSA modulus,
        // SHA-1 of the DSA public value y, otherwise the SHA-1 fingerprint of the whole
        // certificate. generateNewID then increments that digest until no token object uses it, so
        // even a fresh ID differs from the raw digest by at least one. For example, a digest
        // ending in 0x3A yields an ID ending in 0x3B if that value is free.
        if (id == null) {
          MessageDigest sha1Md = null;
          java.security.PublicKey publicKey = certificate.getPublicKey();
          byte[] digest_to_generate_new_id;
          if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            // toByteArray returns the two's-complement form. When the top bit of the modulus is
            // set, this form starts with a zero byte, and that byte is hashed too.
            byte[] n = ((java.security.interfaces.RSAPublicKey) publicKey).getModulus().toByteArray();
            if (sha1Md == null) {
              // The SHA-1 engine comes from the support provider when one is configured, otherwise
              // from the default provider list.
              sha1Md = (supportProviderName_ != null) ? MessageDigest.getInstance("SHA-1", supportProviderName_)
                  : MessageDigest.getInstance("SHA-1");
            }
            digest_to_generate_new_id = sha1Md.digest(n);
          } else if (publicKey instanceof java.security.interfaces.DSAPublicKey) {
            byte[] y = ((java.security.interfaces.DSAPublicKey) publicKey).getY().toByteArray();
            if (sha1Md == null) {
              sha1Md = (supportProviderName_ != null) ? MessageDigest.getInstance("SHA-1", supportProviderName_)
                  : MessageDigest.getInstance("SHA-1");
            }
            digest_to_generate_new_id = sha1Md.digest(y);
          } else {
            digest_to_generate_new_id = certificate.getFingerprint("SHA-1");
          }

          id = generateNewID(digest_to_generate_new_id);
        }
        X509PublicKeyCertificate pkcs11_certificate = new X509PublicKeyCertificate();
        byte[] serial = certificate.getSerialNumber().toByteArray();
        // Subject and issuer are cast to IAIK Name objects. Their getEncoded supplies the DER
        // bytes stored in the SUBJECT and ISSUER attributes below.
        Name subject = (Name) certificate.getSubjectDN();
        Name issuer = (Name) certificate.getIssuerDN();
        // The default label combines both common names. Subject CN "Server" and issuer CN "Root"
        // give "Server's Root Certificate". Without an issuer CN the label is "Server's
        // Certificate", and a missing subject CN is rendered as "null".
        if (givenLabel == null) {
          String issuerCN = issuer.getRDN(ObjectID.commonName);
          String subjectCN = subject.getRDN(ObjectID.commonName);
          String label = subjectCN + "'s " + ((issuerCN != null) ? (issuerCN + " ") : "") + "Certificate";
          givenLabel = label.toCharArray();
        }

        // TOKEN true makes the object persistent, and PRIVATE false keeps it readable without a
        // login.
        pkcs11_certificate.getToken().setBooleanValue(Boolean.TRUE);
        pkcs11_certificate.getPrivate().setBooleanValue(Boolean.FALSE);
        pkcs11_certificate.getLabel().setCharArrayValue(givenLabel);
        pkcs11_certificate.getId().setByteArrayValue(id);
        byte[] subjectBytes = subject.getEncoded();
        pkcs11_certificate.getSubject().setByteArrayValue(subjectBytes);
        byte[] issuerBytes = issuer.getEncoded();
        pkcs11_certificate.getIssuer().setByteArrayValue(issuerBytes);
        pkcs11_certificate.getSerialNumber().setByteArrayValue(serial);
        byte[] value_bytes = certificate.getEncoded();
        pkcs11_certificate.getValue().setByteArrayValue(value_bytes);

        pkcs11Certificate = pkcs11_certificate;
      } else if (java_certificate instanceof AttributeCertificate) {
        AttributeCertificate certificate = (AttributeCertificate) java_certificate;
        X509AttributeCertificate pkcs11_certificate = new X509AttributeCertificate();

        byte[] serial = certificate.getSerialNumber().toByteArray();

        if (givenLabel == null) {
          givenLabel = "Attribute Certificate".toCharArray();
        }
        // Owner and issuer are stored as the DER encodings of the holder and issuer structures.
        byte[] owner = DerCoder.encode(certificate.getHolder().toASN1Object());
        byte[] issuer = DerCoder.encode(certificate.getIssuer().toASN1Object());
        ConstructedType attributes = new SEQUENCE();
        // The loop body is empty; the update clause appends each attribute's type OID to the
        // SEQUENCE. The SEQUENCE is then DER-encoded as the list of attribute types.
        for (Enumeration attr = certificate.getAttributes(); attr.hasMoreElements(); attributes
            .addComponent(((Attribute) attr.nextElement()).getType()));

        byte[] attrTypes = DerCoder.encode(attributes);

        pkcs11_certificate.getToken().setBooleanValue(Boolean.TRUE);
        pkcs11_certificate.getPrivate().setBooleanValue(Boolean.FALSE);
        pkcs11_certificate.getLabel().setCharArrayValue(givenLabel);
        pkcs11_certificate.getOwner().setByteArrayValue(owner);
        pkcs11_certificate.getAcIssuer().setByteArrayValue(issuer);
        pkcs11_certificate.getSerialNumber().setByteArrayValue(serial);
        pkcs11_certificate.getAttrTypes().setByteArrayValue(attrTypes);
        pkcs11_certificate.getValue().setByteArrayValue(certificate.getEncoded());

        pkcs11Certificate = pkcs11_certificate;
      } else {
        throw new KeyStoreException("Unsupported certificate type: " + java_certificate.getClass().getName());
      }

      // The object returned by createObject is what callers keep in their alias tables for later
      // deletion.
      return writeSession_.createObject(pkcs11Certificate);
    } catch (Exception ex) {
      throw new KeyStoreException(ex.toString());
    }
  }

  /**
   * Builds a chain starting at userCertificate by looking up each certificate's issuer DN, in RFC
   * 2253 form, in a map keyed by subject DN. The walk stops when no issuer is found, when a
   * certificate maps to itself, when the current authority key identifier differs from the
   * candidate's subject key identifier, or after 100 added issuers. The result therefore holds
   * between 1 and 101 certificates. Name-parsing or extension errors are printed, and the chain
   * built so far is returned.
   */
  protected iaik.x509.X509Certificate[] createCertificateChain(iaik.x509.X509Certificate userCertificate, Map subjectToCertificatesMap) {
    if (userCertificate == null) {
      throw new NullPointerException("Argument \"userCertificate\" must not be null.");
    }
    if (subjectToCertificatesMap == null) {
      throw new NullPointerException("Argument \"subjectToCertificatesMap\" must not be null.");
    }
    Vector resultVector = new Vector(4);
    resultVector.add(userCertificate);
    iaik.x509.X509Certificate crtOfRound = userCertificate;
    iaik.x509.X509Certificate nextCrt = null;
    // The counter is checked before each addition. On the 101st pass it reads 0 and the loop ends,
    // which caps the chain at 100 issuers.
    int maxLengthOfChain = 100;
    try {
      nextCrt = (iaik.x509.X509Certificate) subjectToCertificatesMap.get(((Name) crtOfRound.getIssuerDN())
          .getRFC2253String());
      while (nextCrt != null && !crtOfRound.equals(nextCrt)) {
        if (maxLengthOfChain-- <= 0)
          break; // to avoid endless loops
        AuthorityKeyIdentifier authKeyId = (AuthorityKeyIdentifier) crtOfRound.getExtension(AuthorityKeyIdentifier.oid);
        SubjectKeyIdentifier subjKeyId = (SubjectKeyIdentifier) nextCrt.getExtension(SubjectKeyIdentifier.oid);
        // A missing identifier on either side counts as a match. The subject map holds one
        // certificate per subject name, so a real mismatch ends the chain instead of trying
        // another candidate.
        if (authKeyId == null || subjKeyId == null || Arrays.equals(authKeyId.getKeyIdentifier(), subjKeyId.get())) {
          resultVector.add(nextCrt);
        } else {
          break;
        }
        crtOfRound = nextCrt;
        nextCrt = (iaik.x509.X509Certificate) subjectToCertificatesMap.get(((Name) crtOfRound.getIssuerDN())
            .getRFC2253String());
      }
    } catch (RFC2253NameParserException ex) {
      ex.printStackTrace(IAIKPkcs11.errorStream_);
    } catch (X509ExtensionException ex) {
      ex.printStackTrace(IAIKPkcs11.errorStream_);
    }

    return (iaik.x509.X509Certificate[]) resultVector.toArray(new iaik.x509.X509Certificate[resultVector.size()]);
  }

  /**
   * Returns a clone of baseKey for use as a createObject template on another token. The attributes
   * that describe how the key was made or sized are marked not present, so the new object's
   * template leaves them out. These are: key generation mechanism, local flag, auth PIN flags,
   * always-sensitive, never-extractable, DH value bits, RSA modulus bits and secret value length.
   */
  protected Key createKeyCreationTemplate(Key baseKey) {
    if (baseKey == null) {
      throw new NullPointerException("Argument \"baseKey\" must not be null.");
    }
    Key keyTemplate = (Key) baseKey.clone();
    keyTemplate.getKeyGenMechanism().setPresent(false);
    keyTemplate.getLocal().setPresent(false);

    if (keyTemplate instanceof PrivateKey) {
      PrivateKey privKeyTemplate = (PrivateKey) keyTemplate;
      privKeyTemplate.getAuthPinFlags().setPresent(false);
      privKeyTemplate.getAlwaysSensitive().setPresent(false);
      privKeyTemplate.getNeverExtractable().setPresent(false);

      if (keyTemplate instanceof DHPrivateKey) {
        DHPrivateKey dhPrivKeyTemplate = (DHPrivateKey) keyTemplate;
        dhPrivKeyTemplate.getValueBits().setPresent(false);
      }
    } else if (keyTemplate instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
      if (keyTemplate instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
        iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPubKeyTemplate = (iaik.pkcs.pkcs11.objects.RSAPublicKey) keyTemplate;
        rsaPubKeyTemplate.getModulusBits().setPresent(false);
      }
    } else if (keyTemplate instanceof SecretKey) {
      SecretKey secKeyTemplate = (SecretKey) keyTemplate;
      secKeyTemplate.getAlwaysSensitive().setPresent(false);
      secKeyTemplate.getNeverExtractable().setPresent(false);
      // VALUE_LEN is looked up in the attribute table instead of through a getter, and it is
      // cleared only when the table holds it.
      iaik.pkcs.pkcs11.objects.Attribute valueLen = (iaik.pkcs.pkcs11.objects.Attribute) secKeyTemplate
          .getAttributeTable().get(iaik.pkcs.pkcs11.objects.Attribute.VALUE_LEN);
      if (valueLen != null) {
        valueLen.setPresent(false);
      }
    }

    return keyTemplate;
  }

  /**
   * Asks a KeyFactory for the key's algorithm to export the key as keySpecClass. These values are
   * what the token provider then imports.
   */
  protected KeySpec createKeySpec(java.security.Key key, Class keySpecClass) throws NoSuchProviderException,
      NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }
    KeyFactory keyFactory = null;
    // The support provider is tried first. If it lacks the algorithm or is not installed, the
    // default provider lookup is tried, and an exception from that second lookup propagates.
    try {
      keyFactory = (supportProviderName_ != null) ? KeyFactory.getInstance(key.getAlgorithm(),
          supportProviderName_) : KeyFactory.getInstance(key.getAlgorithm());
    } catch (NoSuchAlgorithmException ex) {
      // fall back to any installed provider
      keyFactory = KeyFactory.getInstance(key.getAlgorithm());
    } catch (NoSuchProviderException ex) {
      keyFactory = KeyFactory.getInstance(key.getAlgorithm());
    }

    return keyFactory.getKeySpec(key, keySpecClass);
  }

  /**
   * Picks the spec class for a private key by algorithm name, compared case-insensitively. RSA
   * keys with CRT parameters keep them via RSAPrivateCrtKeySpec, DSA and DH use their parameter
   * specs, and ECDSA keys are passed as a PKCS#8 encoding. Any other name, including "EC", raises
   * a KeyStoreException.
   */
  protected KeySpec createPrivateKeySpec(java.security.Key key) throws NoSuchProviderException, NoSuchAlgorithmException,
      InvalidKeySpecException, KeyStoreException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    String algorithm = key.getAlgorithm();
    Class keySpecClass;
    if (algorithm.equalsIgnoreCase("RSA")) {
      if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
        keySpecClass = java.security.spec.RSAPrivateCrtKeySpec.class;
      } else {
        keySpecClass = java.security.spec.RSAPrivateKeySpec.class;
      }
    } else if (algorithm.equalsIgnoreCase("DSA")) {
      keySpecClass = java.security.spec.DSAPrivateKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("ECDSA")) {
      keySpecClass = java.security.spec.PKCS8EncodedKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("DH")) {
      keySpecClass = javax.crypto.spec.DHPrivateKeySpec.class;
    } else {
      throw new KeyStoreException("No means to convert key of algorithm: " + algorithm);
    }

    return createKeySpec(key, keySpecClass);
  }

  /**
   * Public-key counterpart of createPrivateKeySpec. RSA, DSA and DH use their value specs, and
   * ECDSA uses an X.509 SubjectPublicKeyInfo encoding. Any other algorithm name raises a
   * KeyStoreException.
   */
  protected KeySpec createPublicKeySpec(java.security.Key key) throws NoSuchProviderException, NoSuchAlgorithmException,
      InvalidKeySpecException, KeyStoreException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    String algorithm = key.getAlgorithm();
    Class keySpecClass;
    if (algorithm.equalsIgnoreCase("RSA")) {
      keySpecClass = java.security.spec.RSAPublicKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("DSA")) {
      keySpecClass = java.security.spec.DSAPublicKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("ECDSA")) {
      keySpecClass = java.security.spec.X509EncodedKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("DH")) {
      keySpecClass = javax.crypto.spec.DHPublicKeySpec.class;
    } else {
      throw new KeyStoreException("No means to convert key of algorithm: " + algorithm);
    }

    return createKeySpec(key, keySpecClass);
  }

  /**
   * Exports a secret key as raw SecretKeySpec bytes. Unlike createKeySpec, it has no fallback, so
   * a missing algorithm in the support provider propagates as an exception.
   */
  protected KeySpec createSecretKeySpec(javax.crypto.SecretKey key) throws NoSuchProviderException, NoSuchAlgorithmException,
      InvalidKeySpecException, KeyStoreException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    String algorithm = key.getAlgorithm();
    Class keySpecClass;
    keySpecClass = javax.crypto.spec.SecretKeySpec.class;

    return (supportProviderName_ != null) ? SecretKeyFactory.getInstance(algorithm, supportProviderName_)
        .getKeySpec(key, keySpecClass) : SecretKeyFactory.getInstance(algorithm).getKeySpec(key, keySpecClass);
  }

  /**
   * Derives an alias for a token object that does not occur in usedAliases, without adding it
   * there; callers add it themselves. The base is the object's label, or the object handle when
   * the label value is null, or the object class name when there is no label attribute. A clash
   * appends the handle, and further clashes append a counter starting at 2. For example, label
   * "Key" with handle 5 becomes "Key(5)", then "Key(5)[2]", then "Key(5)[3]".
   */
  protected String createUniqueAlias(iaik.pkcs.pkcs11.objects.Object pkcs11Object, Set usedAliases) {
    if (pkcs11Object == null) {
      throw new NullPointerException("Argument \"pkcs11Object\" must not be null.");
    }
    if (usedAliases == null) {
      throw new NullPointerException("Argument \"usedAliases\" must not be null.");
    }
    String resultAlias;
    if (pkcs11Object instanceof iaik.pkcs.pkcs11.objects.Storage) {
      CharArrayAttribute labelAtr = ((iaik.pkcs.pkcs11.objects.Storage) pkcs11Object).getLabel();
      if (labelAtr != null) {
        char[] chars = labelAtr.getCharArrayValue();
        resultAlias = (chars != null) ? new String(chars) : String.valueOf(pkcs11Object.getObjectHandle());
      } else {
        resultAlias = new String(iaik.pkcs.pkcs11.objects.Object.getObjectClassName(pkcs11Object.getObjectClass()
            .getLongValue()));
      }
    } else {
      resultAlias = new String(iaik.pkcs.pkcs11.objects.Object.getObjectClassName(pkcs11Object.getObjectClass()
          .getLongValue()));
    }

    if (usedAliases.contains(resultAlias)) {
      StringBuffer strBuf = new StringBuffer(resultAlias.length() + 16);
      strBuf.append(resultAlias);
      strBuf.append('(');
      strBuf.append(pkcs11Object.getObjectHandle());
      strBuf.append(')');
      resultAlias = strBuf.toString();
    }

    // oldResultAlias keeps the base, so each attempt replaces the previous bracket instead of
    // stacking brackets.
    int i = 2;
    String oldResultAlias = resultAlias;
    while (usedAliases.contains(resultAlias)) {
      StringBuffer strBuf = new StringBuffer(oldResultAlias.length() + 4);
      strBuf.append(oldResultAlias);
      strBuf.append('[');
      strBuf.append(i);
      strBuf.append(']');
      resultAlias = strBuf.toString();
      i++;
    }

    return resultAlias;
  }

  /**
   * Destroys the token object behind a trusted-certificate alias and drops it from the tables.
   * Both mappings are removed only after destroyObject succeeds, so a failure leaves the tables
   * pointing at the object still on the token. Updating aliases_ is left to the caller.
   */
  protected synchronized void deleteCertificate(String alias) throws TokenException {
    if (alias != null) {
      iaik.pkcs.pkcs11.objects.Object object = (iaik.pkcs.pkcs11.objects.Object) trustedCertificateAliasToPkcs11ObjectTable_.get(alias);
      if (object != null) {
        writeSession_.destroyObject(object);
        trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
      }
      trustedCertificates_.remove(alias);
    }
  }

  /**
   * Destroys the certificate objects of a chain, but only those whose label equals the alias.
   * Issuer certificates found on the token under another label therefore survive the deletion.
   * Null array entries are skipped.
   */
  protected synchronized void deleteChertificateChain(String alias) throws TokenException {
    if (alias != null) {
      iaik.pkcs.pkcs11.objects.Object chain[] = (iaik.pkcs.pkcs11.objects.Object[]) certificateChainAliasToPkcs11ObjectsTable_.get(alias);
      if (chain != null) {
        for (int i = 0; i < chain.length; i++) {
          if (chain[i] != null) {
            char[] chainLabel = ((iaik.pkcs.pkcs11.objects.Storage) chain[i]).getLabel().getCharArrayValue();
            if (chainLabel != null && alias.equals(new String(chainLabel))) {
              writeSession_.destroyObject(chain[i]);
            }
          }
        }
        certificateChainAliasToPkcs11ObjectsTable_.remove(alias);
      }
      certificateChains_.remove(alias);
    }
  }

  /**
   * Follows the same pattern as deleteCertificate for the key object: destroy first, then remove
   * the mappings. The certificate chain under the alias is not touched here.
   */
  protected synchronized void deleteKey(String alias) throws TokenException {
    if (alias != null) {
      iaik.pkcs.pkcs11.objects.Object object = (iaik.pkcs.pkcs11.objects.Object) keyAliasToPkcs11ObjectTable_.get(alias);
      if (object != null) {
        writeSession_.destroyObject(object);
        keyAliasToPkcs11ObjectTable_.remove(alias);
      }
      keys_.remove(alias);
    }
  }

  /**
   * Returns an enumeration over a copy of the aliases, so later additions or deletions do not
   * disturb an enumeration in progress.
   */
  public synchronized Enumeration engineAliases() {
    ensureSupportProvider();
    ensureCurrentTables();
    return Collections.enumeration((Set) aliases_.clone());
  }

  /**
   * The check runs against the freshly rebuilt alias set, so a removed token yields false for
   * every alias.
   */
  public synchronized boolean engineContainsAlias(String alias) {
    ensureSupportProvider();
    ensureCurrentTables();
    return aliases_.contains(alias);
  }

  /**
   * A private key entry holds both a key and a chain, so each table is checked separately.
   */
  public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    ensureSupportProvider();
    // The tables are refreshed first, so the alias check reflects what is on the token now.
    ensureCurrentTables();
    if (aliases_.contains(alias)) {
      try {
        // The write session is opened and logged in once here, and the delete helpers rely on it.
        // The alias leaves aliases_ only after every destroy succeeded, so a TokenException
        // partway through leaves the alias listed.
        ensureWriteSession();
        if (keyAliasToPkcs11ObjectTable_.containsKey(alias)) {
          deleteKey(alias);
        }
        if (certificateChainAliasToPkcs11ObjectsTable_.containsKey(alias)) {
          deleteChertificateChain(alias);
        }
        if (trustedCertificateAliasToPkcs11ObjectTable_.containsKey(alias)) {
          deleteCertificate(alias);
        }
        aliases_.remove(alias);
      } catch (TokenException ex) {
        throw new KeyStoreException(ex.toString());
      }
    } else {
      throw new KeyStoreException("No entry with alias \"" + alias + "\".");
    }
  }

  public synchronized Certificate engineGetCertificate(String alias) {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    ensureSupportProvider();
    ensureCurrentTables();
    Certificate result = null;
    // A key entry's certificate is the first element of its chain. The trusted-certificate table
    // is consulted only when the alias has no chain.
    Certificate[] chain = (Certificate[]) certificateChains_.get(alias);
    if (chain != null && chain.length > 0) {
      result = chain[0];
    } else {
      result = (Certificate) trustedCertificates_.get(alias);
    }
    return result;
  }

  /**
   * Searches the first certificates of the chains before the trusted certificates, comparing with
   * equals. Hashtable enumeration order is unspecified, so when the same certificate is stored
   * under several aliases, which alias comes back is not fixed.
   */
  public synchronized String engineGetCertificateAlias(Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("argument \"certificate\" must not be null");
    }
    ensureSupportProvider();
    ensureCurrentTables();

    String foundAlias = null;

    Enumeration e = certificateChains_.keys();
    while (e.hasMoreElements()) {
      String alias = e.nextElement().toString();
      Certificate[] chain = (Certificate[]) certificateChains_.get(alias);
      if (chain != null && chain.length > 0 && cert.equals(chain[0])) {
        foundAlias = alias;
        break;
      }
    }

    if (foundAlias == null) {
      e = trustedCertificates_.keys();
      while (e.hasMoreElements()) {
        String alias = e.nextElement().toString();
        if (cert.equals(trustedCertificates_.get(alias))) {
          foundAlias = alias;
          break;
        }
      }
    }

    return foundAlias;
  }

  /**
   * Unknown aliases, and key entries without a chain, get an empty array rather than null.
   */
  public synchronized Certificate[] engineGetCertificateChain(String alias) {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    ensureSupportProvider();
    ensureCurrentTables();
    Certificate[] result = (X509Certificate[]) certificateChains_.get(alias);
    if (result == null) {
      result = new X509Certificate[0];
    }
    return result;
  }

  /**
   * Always returns null; no creation date is kept for any entry.
   */
  public Date engineGetCreationDate(String alias) {
    // not supported
    return null;
  }

  /**
   * Returns the key stored under the alias, or null; the password argument is not read. Private
   * keys may be invisible until the user is logged in. On a miss, the session is therefore logged
   * in, and if loginSession reports true the tables are marked stale and rebuilt before a second
   * lookup. A null alias makes Hashtable.get throw a NullPointerException.
   */
  public synchronized java.security.Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
      UnrecoverableKeyException {
    ensureSupportProvider();
    ensureCurrentTables();
    java.security.Key key = (java.security.Key) keys_.get(alias);

    if (key == null) {
      try {
        // The retry is skipped when no token is present, because ensureCurrentTables has just
        // emptied the tables.
        if (tokenManager_.isTokenPresent()) {
          // the key may only become visible after a login
          if (loginSession()) {
            setUpToDate(false);
          }

          ensureCurrentTables();
          key = (java.security.Key) keys_.get(alias);
        }
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception(ex.toString());
      }
    }

    return key;
  }

  /**
   * True only for trusted-certificate entries, not for certificates that belong to key entries.
   */
  public synchronized boolean engineIsCertificateEntry(String alias) {
    ensureSupportProvider();
    ensureCurrentTables();
    return trustedCertificates_.containsKey(alias);
  }

  /**
   * An alias counts as a key entry if it has either a key or a certificate chain.
   */
  public synchronized boolean engineIsKeyEntry(String alias) {
    ensureSupportProvider();
    ensureCurrentTables();
    return (keys_.containsKey(alias) || certificateChains_.containsKey(alias));
  }

  /**
   * When a stream is given, it holds only the name of an IAIKPkcs11 provider instance as written
   * by engineStore, and that instance's token manager is used. Without a stream, an already set
   * token manager is kept; otherwise the first provider instance is used. A non-null password logs
   * the user in and is remembered as the current PIN. Any previous tables are replaced by fresh,
   * empty ones.
   */
  public void engineLoad(InputStream inputStream, char[] password) throws IOException, UnsupportedOperationException {
    if (inputStream != null) {
      String providerName = readProviderName(inputStream);
      // A number of zero or less means no installed provider instance carries that name.
      int providerInstanceNumber = IAIKPkcs11.getProviderInstanceNumber(providerName);
      if (providerInstanceNumber <= 0) {
        throw new IAIKPkcs11Exception("The IAIKPkcs11 provider with the given name does not exist.");
      }
      tokenManager_ = IAIKPkcs11.getProviderInstance(providerInstanceNumber).getTokenManager();
    } else if (tokenManager_ == null) {
      IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
      if (provider == null) {
        throw new UnsupportedOperationException("Cannot initialize key store. Could not find a IAIKPkcs11 provider.");
      } else {
        tokenManager_ = provider.getTokenManager();
      }
    }
    if(password != null) {
      try {
        // The PIN is stored only after the login succeeded, so a rejected PIN leaves userPIN_
        // unchanged.
        tokenManager_.loginUser(null, password);
        userPIN_ = password;
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Failed to login the user with the provided PIN: " + ex);
      }  
    }
    setUpToDate(false);
    // New tables are created, so the first query afterwards rescans the token.
    initialize();
  }

  /**
   * Stores the certificate on the token as a trusted-certificate entry, labelled with the alias
   * and with an ID derived from its public key. Only an existing trusted-certificate entry under
   * the same alias is replaced; a key entry with that alias keeps its key and chain.
   */
  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    if (cert == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    ensureSupportProvider();
    ensureCurrentTables();
    try {
      ensureWriteSession();
    } catch (TokenException ex) {
      throw new KeyStoreException(ex.toString());
    }
    // When the alias has no token object on record, only the stale mapping is removed. The put
    // below overwrites the Java-side certificate.
    if (trustedCertificates_.containsKey(alias)) {
      iaik.pkcs.pkcs11.objects.Object certObject = (iaik.pkcs.pkcs11.objects.Object) trustedCertificateAliasToPkcs11ObjectTable_.get(alias);
      if (certObject != null) {
        // The old entry is dropped from the tables before destroyObject runs. If destroying fails,
        // the object stays on the token but is not listed again until the next rescan.
        trustedCertificates_.remove(alias);
        aliases_.remove(alias);
        try {
          writeSession_.destroyObject(certObject);
        } catch (TokenException ex) {
          throw new KeyStoreException("Could not remove already existing certificate with this alias: " + ex.toString());
        }
      } else {
        trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
      }
    }
    // createCertificate may throw a KeyStoreException, in which case the alias stays out of the
    // tables.
    iaik.pkcs.pkcs11.objects.Object certObject = createCertificate(cert, null, alias.toCharArray());

    trustedCertificateAliasToPkcs11ObjectTable_.put(alias, certObject);
    trustedCertificates_.put(alias, cert);
    aliases_.add(alias);
  }

  /**
   * Writes the key to the token under the alias as a persistent object, and stores the optional
   * chain as certificate objects with the same label. Keys already held by this provider are
   * updated or copied on the same token, or recreated from their attributes on another token.
   * Other keys are exported through a key spec and imported through the provider's own key
   * factories. The first chain certificate receives the key's ID, which is how
   * findKeysAndCertificateTables pairs them on the next scan.
   */
  public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] certificateChain)
      throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    ensureSupportProvider();
    ensureCurrentTables();
    try {
      ensureWriteSession();
    } catch (TokenException ex) {
      throw new KeyStoreException(ex.toString());
    }

    iaik.pkcs.pkcs11.objects.Certificate[] pkcs11CertChain = (certificateChain != null) ? new iaik.pkcs.pkcs11.objects.Certificate[certificateChain.length]
        : null;

    try {
      // The chain is converted to IAIK certificates and passed through
      // Util.arrangeCertificateChain. Entry 0 of the result is taken as the key's own certificate,
      // both for key usage flags and for the shared ID.
      iaik.x509.X509Certificate[] x509CertificateChain = Util.convertCertificateChain(certificateChain);
      iaik.x509.X509Certificate firstCertificate = null;

      if (x509CertificateChain != null && x509CertificateChain.length > 0) {
        x509CertificateChain = Util.arrangeCertificateChain(x509CertificateChain, false);
        firstCertificate = x509CertificateChain[0];
      }

      iaik.pkcs.pkcs11.objects.Object oldP11Key = null;
      boolean keyWasInTable = false;
      // The old key object is only remembered here and is destroyed later, in whichever branch
      // replaces it. An old chain and an old trusted certificate under the alias are deleted at
      // once.
      if (aliases_.contains(alias)) {
        if (keys_.containsKey(alias)) {
          oldP11Key = (iaik.pkcs.pkcs11.objects.Object) keyAliasToPkcs11ObjectTable_.get(alias);
          keyWasInTable = true;
        }
        if (certificateChains_.containsKey(alias)) {
          deleteChertificateChain(alias);
        }
        if (trustedCertificates_.containsKey(alias)) {
          deleteCertificate(alias);
        }
      }

      Key newP11Key;
      if (key instanceof IAIKPKCS11Key) {
        IAIKPKCS11Key iaikPkcs11Key = (IAIKPKCS11Key) key;
        // keyObject is the PKCS#11 object wrapped by the given key.
        Key keyObject = iaikPkcs11Key.getKeyObject();

        // On the same token the key object already exists, so it is relabelled or copied instead
        // of recreated.
        if (iaikPkcs11Key.getTokenManager().getToken().equals(tokenManager_.getToken())) {
          byte[] newId = null;
          iaik.pkcs.pkcs11.objects.GenericTemplate attributes = new iaik.pkcs.pkcs11.objects.GenericTemplate();
          iaik.pkcs.pkcs11.objects.CharArrayAttribute labelAtr;
          {
            // The new attributes always set LABEL to the alias. An ID is added only when the key
            // object has none.
            labelAtr = new iaik.pkcs.pkcs11.objects.CharArrayAttribute(iaik.pkcs.pkcs11.objects.Attribute.LABEL);
            labelAtr.setCharArrayValue(alias.toCharArray());
            attributes.addAttribute(labelAtr);
          }

          // generateNewID(null) starts from lastNewID_, or from twenty zero bytes on first use,
          // and returns the next value that no token object uses.
          if (keyObject.getId().getByteArrayValue() == null) {
            iaik.pkcs.pkcs11.objects.ByteArrayAttribute idAtr = new iaik.pkcs.pkcs11.objects.ByteArrayAttribute(iaik.pkcs.pkcs11.objects.Attribute.ID);
            newId = generateNewID(null);
            idAtr.setByteArrayValue(newId);
            attributes.addAttribute(idAtr);
          }

          // Three cases follow. If the same object is already stored under this alias, it is
          // updated or copied. If a different old key is under the alias, that key is destroyed
          // and the new key is copied. If there is no old key, the new key is just copied.
          if (oldP11Key != null && keyWasInTable) {
            if (oldP11Key.equals(keyObject)) {
              // the same key object is already stored under this alias
              if (keyObject.getToken().getBooleanValue().booleanValue()) {
                writeSession_.setAttributeValues(keyObject, attributes);
                if (newId != null) {
                  keyObject.getId().setByteArrayValue(newId);
                }
                newP11Key = keyObject;
              } else {
                // session object: copy it to a token object
                iaik.pkcs.pkcs11.objects.BooleanAttribute isToken = new iaik.pkcs.pkcs11.objects.BooleanAttribute(
                    iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
                isToken.setBooleanValue(Boolean.TRUE);
                attributes.addAttribute(isToken);
                // Copying with TOKEN true makes a persistent duplicate, and the tables record that
                // copy. The original session object is destroyed afterwards.
                newP11Key = (Key) writeSession_.copyObject(keyObject, attributes);

                writeSession_.destroyObject(oldP11Key);
              }
              // When a private key received a new ID, its matching public key, found by
              // findCoreespondingKey, gets the same ID if it has none, so both halves of the pair
              // share it.
              if (newP11Key instanceof iaik.pkcs.pkcs11.objects.PrivateKey && newId != null) {
                Key pubKey = (iaik.pkcs.pkcs11.objects.PublicKey) findCoreespondingKey(newP11Key);
                if (pubKey != null && pubKey.getId().getByteArrayValue() == null) {
                  iaik.pkcs.pkcs11.objects.GenericTemplate attributesPubKey = new iaik.pkcs.pkcs11.objects.GenericTemplate();
                  iaik.pkcs.pkcs11.objects.ByteArrayAttribute idAtr = new iaik.pkcs.pkcs11.objects.ByteArrayAttribute(
                      iaik.pkcs.pkcs11.objects.Attribute.ID);
                  idAtr.setByteArrayValue(newId);
                  attributesPubKey.addAttribute(idAtr);
                  writeSession_.setAttributeValues(pubKey, attributesPubKey);
                }
              }
            } else {
              writeSession_.destroyObject(oldP11Key);
              iaik.pkcs.pkcs11.objects.BooleanAttribute isToken = new iaik.pkcs.pkcs11.objects.BooleanAttribute(
                  iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
              isToken.setBooleanValue(Boolean.TRUE);
              attributes.addAttribute(isToken);
              newP11Key = (Key) writeSession_.copyObject(keyObject, attributes);
            }

          } else {
            iaik.pkcs.pkcs11.objects.BooleanAttribute isToken = new iaik.pkcs.pkcs11.objects.BooleanAttribute(
                iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
            isToken.setBooleanValue(Boolean.TRUE);
            attributes.addAttribute(isToken);
            newP11Key = (Key) writeSession_.copyObject(keyObject, attributes);
          }
        } else {
          // key lives on another token: recreate it on this one
          if (oldP11Key != null && keyWasInTable) {
            // The key lives on another token. The old key under the alias is destroyed. A new
            // object is then created from the source key's attributes, stripped by
            // createKeyCreationTemplate, with a fresh ID and the alias as label.
            writeSession_.destroyObject(oldP11Key);
          }
          newP11Key = createKeyCreationTemplate(iaikPkcs11Key.getKeyObject());
          byte[] newId = generateNewID(null);
          newP11Key.getId().setByteArrayValue(newId);
          newP11Key.getLabel().setCharArrayValue(alias.toCharArray());
          newP11Key = (Key) writeSession_.createObject(newP11Key);
        }
        // The token object is wrapped in the provider key class that matches its kind. The
        // caller's key argument is replaced by this wrapper, so keys_ holds a key bound to this
        // store's token manager.
        if (newP11Key instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
          iaik.pkcs.pkcs11.objects.PrivateKey newPrivP11Key = (iaik.pkcs.pkcs11.objects.PrivateKey) newP11Key;
          key = IAIKPKCS11PrivateKey.create(tokenManager_, newPrivP11Key);
        } else if (newP11Key instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
          iaik.pkcs.pkcs11.objects.PublicKey newPubP11Key = (iaik.pkcs.pkcs11.objects.PublicKey) newP11Key;
          key = IAIKPKCS11PublicKey.create(tokenManager_, newPubP11Key);
        } else if (newP11Key instanceof SecretKey) {
          SecretKey newSecretKey = (SecretKey) newP11Key;
          key = IAIKPKCS11SecretKey.create(tokenManager_, newSecretKey);
        } else {
          throw new KeyStoreException("Unknown key type: " + newP11Key.getClass().getName());
        }

        keyAliasToPkcs11ObjectTable_.put(alias, newP11Key);
        keys_.put(alias, key);
        aliases_.add(alias);
      } else {
        // Software key path: any old key under the alias is destroyed before the new one is
        // imported.
        if (oldP11Key != null && keyWasInTable) {
          writeSession_.destroyObject(oldP11Key);
        }
        // make a persistent object
        byte[] id = generateNewID(null);
        MechanismInfo usedFeatures = null;
        String algorithm = key.getAlgorithm();
        IAIKPKCS11Key newKey;

        // Private keys are created private and sensitive; under PKCS#11, sensitive means their
        // secret values cannot be read back. The usage flags come from the certificate's key usage
        // and from the token's mechanisms.
        if (key instanceof java.security.PrivateKey) {
          PrivateKey privKeyTemplate = new PrivateKey();

          privKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
          privKeyTemplate.getId().setByteArrayValue(id);
          privKeyTemplate.getLabel().setCharArrayValue(alias.toCharArray());
          privKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
          privKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

          // The key is exported through the support or default provider's KeyFactory before the
          // import. An algorithm without a spec mapping therefore fails here with a
          // KeyStoreException.
          KeySpec keySpec = createPrivateKeySpec(key);
          usedFeatures = getMechanismFeaturesSupport(algorithm);
          setKeyAttributes(privKeyTemplate, firstCertificate, usedFeatures);
          // The factory comes from the token manager's provider. The PKCS11KeySpec carries the
          // exported values together with the template, and generatePrivate returns the
          // IAIKPKCS11Key whose token object is recorded below.
          java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance(algorithm, tokenManager_
              .getProvider().getName());
          PKCS11KeySpec p11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_, privKeyTemplate, false, true);
          newKey = (IAIKPKCS11Key) keyFactory.generatePrivate(p11KeySpec);
        } else if (key instanceof PublicKey) {
          // Public keys get only token, ID and label before the usage flags; PRIVATE and SENSITIVE
          // are not set.
          iaik.pkcs.pkcs11.objects.PublicKey pubKeyTemplate = new iaik.pkcs.pkcs11.objects.PublicKey();

          pubKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
          pubKeyTemplate.getId().setByteArrayValue(id);
          pubKeyTemplate.getLabel().setCharArrayValue(alias.toCharArray());

          KeySpec keySpec = createPublicKeySpec(key);
          usedFeatures = getMechanismFeaturesSupport(algorithm);
          setKeyAttributes(pubKeyTemplate, firstCertificate, usedFeatures);
          java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance(algorithm, tokenManager_
              .getProvider().getName());
          PKCS11KeySpec p11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_, pubKeyTemplate, false, true);
          newKey = (IAIKPKCS11Key) keyFactory.generatePublic(p11KeySpec);
        } else if (key instanceof javax.crypto.SecretKey) {
          // Secret keys get no usage flags from a certificate or from the mechanism list. Only
          // token, ID, label, private and sensitive are set.
          SecretKey secKeyTemplate = new SecretKey();

          secKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
          secKeyTemplate.getId().setByteArrayValue(id);
          secKeyTemplate.getLabel().setCharArrayValue(alias.toCharArray());
          secKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
          secKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

          KeySpec keySpec = createSecretKeySpec((javax.crypto.SecretKey) key);

          PKCS11KeySpec p11KeySpec = new PKCS11KeySpec(keySpec, tokenManager_, secKeyTemplate, false, true);
          javax.crypto.SecretKeyFactory secKeyFactory = javax.crypto.SecretKeyFactory.getInstance(algorithm,
              tokenManager_.getProvider().getName());
          newKey = (IAIKPKCS11Key) secKeyFactory.generateSecret(p11KeySpec);
        } else {
          throw new KeyStoreException("Unknown key type: " + key.getClass().getName());
        }

        // The imported key's token object is recorded, so the entry can later be deleted or
        // replaced.
        newP11Key = newKey.getKeyObject();
        keyAliasToPkcs11ObjectTable_.put(alias, newP11Key);
        keys_.put(alias, newKey);
        aliases_.add(alias);
      }

      // create the certificate entries
      if (x509CertificateChain != null && x509CertificateChain.length > 0) {
        // Each chain certificate becomes its own token object labelled with the alias. Only the
        // first one takes the key's ID; the others get IDs derived from their own public keys.
        iaik.pkcs.pkcs11.objects.Object[] pkcs11Chain = new iaik.pkcs.pkcs11.objects.Object[x509CertificateChain.length];
        // newP11Key.getId() holds the ID the key ended up with, whether it was kept, newly
        // assigned or generated.
        pkcs11Chain[0] = createCertificate(firstCertificate, newP11Key.getId().getByteArrayValue(), alias.toCharArray());

        for (int i = 1; i < x509CertificateChain.length; i++) {
          pkcs11Chain[i] = createCertificate(x509CertificateChain[i], null, alias.toCharArray());
        }

        certificateChainAliasToPkcs11ObjectsTable_.put(alias, pkcs11Chain);
        certificateChains_.put(alias, x509CertificateChain);
      }

    } catch (Exception ex) {
      throw new KeyStoreException(ex.toString());
    }
  }

  /**
   * Always throws; entries in protected byte form cannot be stored.
   */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
    // not supported
    throw new KeyStoreException("TokenKeyStoreSpi does not support storing encrypted keys");
  }

  /**
   * Counts the aliases after a rescan, giving zero when no token is present.
   */
  public synchronized int engineSize() {
    ensureSupportProvider();
    ensureCurrentTables();
    return aliases_.size();
  }

  /**
   * Writes no entries, since they already live on the token. It calls setUserPIN with the PIN from
   * engineLoad and the new password, then remembers the new PIN. It also writes the provider's
   * name to the stream, so engineLoad can find the same provider again. Token errors become
   * IOException.
   */
  public void engineStore(OutputStream outputStream, char[] password) throws IOException, NoSuchAlgorithmException,
      CertificateException {
    try {
      ensureWriteSession();
      tokenManager_.setUserPIN(writeSession_, userPIN_, password);
      userPIN_ = password;

      if (outputStream != null) {
        writeProviderName(tokenManager_.getProvider().getName(), outputStream);
      }
    } catch (TokenException ex) {
      throw new IOException("Error setting new user PIN: " + ex.toString());
    }
  }

  /**
   * Keeps the tables in step with the token. When the token is present and the tables are stale,
   * it rescans. When the token is gone, it empties the tables, returns the read session and
   * forgets the token info, so a reinserted token is seen as changed.
   */
  protected void ensureCurrentTables() throws IAIKPkcs11Exception {
    try {
      if (tokenManager_.isTokenPresent()) {
        if (!isUpToDate()) {
          // The read session is ensured before the tables are cleared, so a failure to open a
          // session throws while the old tables are still intact.
          ensureReadSession();
          clearTables();
          // updateTables catches its own errors, so a failed scan leaves partial tables marked
          // stale instead of throwing.
          updateTables();
        }
      } else {
        clearTables();
        // The write session is left as it is. ensureWriteSession replaces it once tokenChanged
        // reports a change or the session stops answering.
        tokenManager_.disposeSession(readSession_);
        readSession_ = null;
        infoOfRecentToken_ = null;
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Drops the read session if the token was exchanged or the session no longer answers
   * getSessionInfo, and opens a new one if needed. It logs in when useUserSession_ is set. While a
   * token is present but before the first scan, infoOfRecentToken_ is null, so tokenChanged
   * reports a change and any existing read session is replaced.
   */
  protected void ensureReadSession() throws TokenException, IAIKPkcs11Exception {
    if (tokenChanged()) {
      tokenManager_.disposeSession(readSession_);
      readSession_ = null;
    } else {
      if (readSession_ != null) {
        try {
          readSession_.getSessionInfo();
        } catch (TokenException ex) {
          tokenManager_.disposeSession(readSession_);
          readSession_ = null;
        }
      }
    }

    if (readSession_ == null) {
      openReadSession();
    }

    if (useUserSession_) {
      loginSession();
    }
  }

  /**
   * Rereads the support provider name on every call, so a changed provider setting takes effect
   * without reloading the store.
   */
  protected void ensureSupportProvider() {
    supportProviderName_ = tokenManager_.getProvider().getKeystoreSupportProvider();
  }

  /**
   * Performs the same checks as ensureReadSession, but for the write session, and it calls
   * loginSession every time regardless of useUserSession_.
   */
  protected void ensureWriteSession() throws TokenException, IAIKPkcs11Exception {
    if (tokenChanged()) {
      tokenManager_.disposeSession(writeSession_);
      writeSession_ = null;
    } else {
      if (writeSession_ != null) {
        try {
          writeSession_.getSessionInfo();
        } catch (TokenException ex) {
          tokenManager_.disposeSession(writeSession_);
          writeSession_ = null;
        }
      }
    }

    if (writeSession_ == null) {
      openWriteSession();
    }
    // loginSession authorises the read session, opening one first if there is none.
    loginSession();
  }

  /**
   * Returns both sessions to the token manager when this object is garbage collected. A session
   * that was never opened is passed as null.
   */
  protected void finalize() throws Throwable {
    if (tokenManager_ != null) {
      tokenManager_.disposeSession(readSession_);
      // The read session may be the write session itself, which goes back to the pool only once.
      if (writeSession_ != readSession_) {
        tokenManager_.disposeSession(writeSession_);
      }
    }

    super.finalize();
  }

  /**
   * Finds the other half of a key pair by searching for a key of the opposite class with the same
   * public values. Only the RSA modulus identifies a single key. The DSA, DH, KEA and EC templates
   * hold domain or curve parameters alone, so any key sharing them can be returned. A key type
   * without a case here, such as a KEA private key or a secret key, yields null without any
   * search.
   */
  protected Key findCoreespondingKey(Key key) throws TokenException {
    iaik.pkcs.pkcs11.objects.Object correspondingKeyTemplate = null;
    if (key instanceof PrivateKey) {
      if (key instanceof RSAPrivateKey) {
        iaik.pkcs.pkcs11.objects.RSAPublicKey rsaKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
        rsaKeyTemplate.getModulus().setByteArrayValue(((RSAPrivateKey) key).getModulus().getByteArrayValue());
        correspondingKeyTemplate = rsaKeyTemplate;
      } else if (key instanceof DSAPrivateKey) {
        iaik.pkcs.pkcs11.objects.DSAPublicKey dsaKeyTemplate = new iaik.pkcs.pkcs11.objects.DSAPublicKey();
        dsaKeyTemplate.getBase().setByteArrayValue(((DSAPrivateKey) key).getBase().getByteArrayValue());
        dsaKeyTemplate.getPrime().setByteArrayValue(((DSAPrivateKey) key).getPrime().getByteArrayValue());
        dsaKeyTemplate.getSubprime().setByteArrayValue(((DSAPrivateKey) key).getSubprime().getByteArrayValue());
        correspondingKeyTemplate = dsaKeyTemplate;
      } else if (key instanceof ECDSAPrivateKey) {
        ECDSAPublicKey ecdsaKeyTemplate = new ECDSAPublicKey();
        ecdsaKeyTemplate.getEcdsaParams().setByteArrayValue(((ECDSAPrivateKey) key).getEcdsaParams().getByteArrayValue());
        correspondingKeyTemplate = ecdsaKeyTemplate;
      } else if (key instanceof DHPrivateKey) {
        DHPublicKey dhKeyTemplate = new DHPublicKey();
        dhKeyTemplate.getBase().setByteArrayValue(((DHPrivateKey) key).getBase().getByteArrayValue());
        dhKeyTemplate.getPrime().setByteArrayValue(((DHPrivateKey) key).getPrime().getByteArrayValue());
        correspondingKeyTemplate = dhKeyTemplate;
      }
    } else if (key instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
      if (key instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
        RSAPrivateKey rsaKeyTemplate = new RSAPrivateKey();
        rsaKeyTemplate.getModulus().setByteArrayValue(((iaik.pkcs.pkcs11.objects.RSAPublicKey) key).getModulus().getByteArrayValue());
        correspondingKeyTemplate = rsaKeyTemplate;
      } else if (key instanceof iaik.pkcs.pkcs11.objects.DSAPublicKey) {
        DSAPrivateKey dsaKeyTemplate = new DSAPrivateKey();
        dsaKeyTemplate.getBase().setByteArrayValue(((iaik.pkcs.pkcs11.objects.DSAPublicKey) key).getBase().getByteArrayValue());
        dsaKeyTemplate.getPrime().setByteArrayValue(((iaik.pkcs.pkcs11.objects.DSAPublicKey) key).getPrime().getByteArrayValue());
        dsaKeyTemplate.getSubprime().setByteArrayValue(
            ((iaik.pkcs.pkcs11.objects.DSAPublicKey) key).getSubprime().getByteArrayValue());
        correspondingKeyTemplate = dsaKeyTemplate;
      } else if (key instanceof ECDSAPublicKey) {
        ECDSAPrivateKey ecdsaKeyTemplate = new ECDSAPrivateKey();
        ecdsaKeyTemplate.getEcdsaParams().setByteArrayValue(((ECDSAPublicKey) key).getEcdsaParams().getByteArrayValue());
        correspondingKeyTemplate = ecdsaKeyTemplate;
      } else if (key instanceof DHPublicKey) {
        DHPrivateKey dhKeyTemplate = new DHPrivateKey();
        dhKeyTemplate.getBase().setByteArrayValue(((DHPublicKey) key).getBase().getByteArrayValue());
        dhKeyTemplate.getPrime().setByteArrayValue(
            ((DHPublicKey) key).getPrime().getByteArrayValue());
        correspondingKeyTemplate = dhKeyTemplate;
      } else if (key instanceof KEAPublicKey) {
        KEAPrivateKey keaKeyTemplate = new KEAPrivateKey();
        keaKeyTemplate.getBase().setByteArrayValue(((KEAPublicKey) key).getBase().getByteArrayValue());
        keaKeyTemplate.getPrime().setByteArrayValue(((KEAPublicKey) key).getPrime().getByteArrayValue());
        keaKeyTemplate.getSubprime().setByteArrayValue(((KEAPublicKey) key).getSubprime().getByteArrayValue());
        correspondingKeyTemplate = keaKeyTemplate;
      }
    }
    Key pkcs11Key;
    if (correspondingKeyTemplate != null) {
      // The search runs on the read session, which is ensured first. PKCS#11 allows one find
      // operation per session, so each findObjectsInit is paired with findObjectsFinal.
      ensureReadSession();
      readSession_.findObjectsInit(correspondingKeyTemplate);
      iaik.pkcs.pkcs11.objects.Object[] pkcs11Objects = readSession_.findObjects(1);
      readSession_.findObjectsFinal();
      // An empty result means the token holds no counterpart, and null is returned.
      if (pkcs11Objects.length > 0) {
        pkcs11Key = (Key) pkcs11Objects[0];
      } else {
        pkcs11Key = null;
      }
    } else {
      pkcs11Key = null;
    }
    return pkcs11Key;
  }

  /**
   * Fills the tables from a scan of the token in four steps. First it reads all certificates.
   * Second, it gives each end-user certificate that has an ID an alias and a chain. Third, it
   * reads all keys and attaches a chain to each private key whose ID matches. Fourth, it lists
   * every certificate not used as a chain head as a trusted entry. The caller must have cleared
   * the tables and opened readSession_.
   */
  protected void findKeysAndCertificateTables() throws TokenException, KeyStoreException {
    // Maps a certificate ID, wrapped so it can serve as a table key, to the alias reserved for the
    // end-user certificate that carries it.
    Hashtable id_to_alias_table = new Hashtable();

    iaik.pkcs.pkcs11.objects.Certificate certificateTemplate = new iaik.pkcs.pkcs11.objects.Certificate();
    readSession_.findObjectsInit(certificateTemplate);

    // Maps each Java certificate to its token object. Its keys also serve as the set of
    // certificates not yet claimed, which shrinks as keys take their chain heads.
    Map pkcs11_certificates_table = new HashMap(8);
    // Maps a subject DN in RFC 2253 form to its certificate, for issuer lookups. When two
    // certificates share a subject, the one found later wins.
    Map subject_to_certificates_table = new HashMap(8);
    // Objects are fetched one at a time until findObjects returns an empty array.
    for (iaik.pkcs.pkcs11.objects.Object[] pkcs11Objects; (pkcs11Objects = readSession_.findObjects(1)).length > 0;) {
      if (pkcs11Objects[0] instanceof iaik.pkcs.pkcs11.objects.Certificate) {
        if (pkcs11Objects[0] instanceof X509PublicKeyCertificate) {
          X509PublicKeyCertificate pkcs11_certificate = (X509PublicKeyCertificate) pkcs11Objects[0];
          byte[] value = pkcs11_certificate.getValue().getByteArrayValue();
          // Certificates with no value, or whose value fails to parse, are skipped after the error
          // is printed.
          if (value != null) {
            try {
              InputStream is = new ByteArrayInputStream(value);
              iaik.x509.X509Certificate x509Certificate = new iaik.x509.X509Certificate(is);
              pkcs11_certificates_table.put(x509Certificate, pkcs11_certificate);
              subject_to_certificates_table.put(((Name) x509Certificate.getSubjectDN()).getRFC2253String(),
                  x509Certificate);
            } catch (Exception ex) {
              IAIKPkcs11.errorStream_.println("Could not create Certificate object: " + ex);
              ex.printStackTrace(IAIKPkcs11.errorStream_);
            }
          }
        } else {
          if (pkcs11Objects[0] instanceof X509AttributeCertificate) {
            X509AttributeCertificate pkcs11_certificate = (X509AttributeCertificate) pkcs11Objects[0];
            byte[] value = pkcs11_certificate.getValue().getByteArrayValue();

            try {
              // Attribute certificates enter only the first table, so they never become chain
              // members and end up as trusted entries.
              AttributeCertificate x509Certificate = new AttributeCertificate(value);
              pkcs11_certificates_table.put(x509Certificate, pkcs11_certificate);
            } catch (CertificateException ex) {
              IAIKPkcs11.errorStream_.println("Could not create AttributeCertificate object: " + ex);
              ex.printStackTrace(IAIKPkcs11.errorStream_);
            }
          }
        }
      }
    }

    readSession_.findObjectsFinal();

    Hashtable alias_to_certificate_chains = new Hashtable(pkcs11_certificates_table.size());
    Hashtable alias_to_pk11certificate_chains = new Hashtable(pkcs11_certificates_table.size());
    // Aliases reserved for certificates. They are kept apart from aliases_ because no certificate
    // alias is final until a key claims it.
    Set usedAliases = new HashSet(pkcs11_certificates_table.size());

    Set certificatesSet = new HashSet(pkcs11_certificates_table.size());
    certificatesSet.addAll(pkcs11_certificates_table.keySet());
    // The loop iterates over a copy of the key set.
    for (Iterator nextCert = certificatesSet.iterator(); nextCert.hasNext();) {
      Certificate certificate = (Certificate) nextCert.next();
      if (certificate == null)
        continue;

      iaik.pkcs.pkcs11.objects.Object p11Certificate = (iaik.pkcs.pkcs11.objects.Object) pkcs11_certificates_table.get(certificate);
      if (p11Certificate == null)
        continue;

      if (certificate instanceof iaik.x509.X509Certificate) {
        iaik.x509.X509Certificate x509Certificate = (iaik.x509.X509Certificate) certificate;
        X509PublicKeyCertificate pkcs11_certificate = (X509PublicKeyCertificate) p11Certificate;
        byte[] id = pkcs11_certificate.getId().getByteArrayValue();
        try {
          // Only certificates that have an ID and lack the CA flag can head a chain; all others
          // wait for the final step.
          if (id != null && isEndUserCertificate(x509Certificate)) {
            ComparableByteArray id_key = new ComparableByteArray(id);
            String alias = createUniqueAlias(pkcs11_certificate, usedAliases);
            id_to_alias_table.put(id_key, alias);

            iaik.x509.X509Certificate[] certChain = createCertificateChain(x509Certificate,
                subject_to_certificates_table);

            // The chain's token objects are looked up by certificate, giving an array parallel to
            // certChain.
            iaik.pkcs.pkcs11.objects.Object[] pkcs11Chain = new iaik.pkcs.pkcs11.objects.Object[certChain.length];
            for (int i = 0; i < certChain.length; i++) {
              pkcs11Chain[i] = (iaik.pkcs.pkcs11.objects.Object) pkcs11_certificates_table.get(certChain[i]);
            }
            alias_to_pk11certificate_chains.put(alias, pkcs11Chain);
            alias_to_certificate_chains.put(alias, certChain);

            usedAliases.add(alias);
          }
        } catch (CertificateException ce) {
          IAIKPkcs11.errorStream_.println("Error in handling certificate!");
          ce.printStackTrace(IAIKPkcs11.errorStream_);
          IAIKPkcs11.errorStream_.println("Trying to go on.");
        }
      }
    }

    // Second pass: over the token's key objects.
    Key keyTemplate = new Key();
    readSession_.findObjectsInit(keyTemplate);

    for (iaik.pkcs.pkcs11.objects.Object[] pkcs11Objects; (pkcs11Objects = readSession_.findObjects(1)).length > 0;) {
      if (pkcs11Objects[0] instanceof Key) {
        IAIKPKCS11Key iaikPkcs11Key = null;
        Key pkcs11Key = (Key) pkcs11Objects[0];
        String alias = null;
        iaik.x509.X509Certificate[] certChain = null;

        if (pkcs11Key instanceof PrivateKey) {
          PrivateKey privKey = (PrivateKey) pkcs11Key;
          iaikPkcs11Key = IAIKPKCS11PrivateKey.create(tokenManager_, privKey);

          // A private key whose ID matches a reserved certificate alias takes that alias and
          // chain. The chain head is removed from the certificate table, so it is not listed again
          // as a trusted certificate.
          byte[] id = privKey.getId().getByteArrayValue();
          if (id != null) {
            alias = (String) id_to_alias_table.get(new ComparableByteArray(id));
            if (alias != null) {
              certChain = (iaik.x509.X509Certificate[]) alias_to_certificate_chains.remove(alias);
              if (certChain != null) {
                certificateChains_.put(alias, certChain);

                iaik.pkcs.pkcs11.objects.Object[] pkcs11Chain = (iaik.pkcs.pkcs11.objects.Object[]) alias_to_pk11certificate_chains.remove(alias);
                if (pkcs11Chain != null) {
                  certificateChainAliasToPkcs11ObjectsTable_.put(alias, pkcs11Chain);
                }
                if (certChain.length > 0) {
                  pkcs11_certificates_table.remove(certChain[0]);
                }
              }
            } else {
              // A key without a matching certificate gets an alias from its own label, made unique
              // against aliases_ only; the reserved certificate aliases are not consulted here.
              alias = createUniqueAlias(pkcs11Key, aliases_);
            }
          } else {
            alias = createUniqueAlias(pkcs11Key, aliases_);
          }
        } else if (pkcs11Key instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
          iaik.pkcs.pkcs11.objects.PublicKey pubKey = (iaik.pkcs.pkcs11.objects.PublicKey) pkcs11Key;
          iaikPkcs11Key = IAIKPKCS11PublicKey.create(tokenManager_, pubKey);
          alias = createUniqueAlias(pkcs11Key, aliases_);
        } else if (pkcs11Key instanceof SecretKey) {
          iaikPkcs11Key = IAIKPKCS11SecretKey.create(tokenManager_, (SecretKey) pkcs11Key);
          alias = createUniqueAlias(pkcs11Key, aliases_);
        } else {
          // An unrecognised key class aborts the whole scan. updateTables then prints the
          // exception and leaves the store marked stale.
          throw new KeyStoreException("Unknown key type: " + pkcs11Key.getClass().getName());
        }

        if (iaikPkcs11Key != null) {
          keyAliasToPkcs11ObjectTable_.put(alias, pkcs11Key);
          keys_.put(alias, iaikPkcs11Key);
          aliases_.add(alias);
        }
      }
    }

    readSession_.findObjectsFinal();

    // The remaining certificates are unclaimed end-user certificates, issuer certificates that
    // also appear in chains, and attribute certificates. Each becomes a trusted entry under an
    // alias that is unique in aliases_.
    Set remainingCertificates = new HashSet(pkcs11_certificates_table.size());
    remainingCertificates.addAll(pkcs11_certificates_table.keySet());
    for (Iterator nextCert = remainingCertificates.iterator(); nextCert.hasNext();) {
      Certificate certificate = (Certificate) nextCert.next();
      if (certificate == null)
        continue;

      iaik.pkcs.pkcs11.objects.Object p11Certificate = (iaik.pkcs.pkcs11.objects.Object) pkcs11_certificates_table.get(certificate);
      if (p11Certificate != null) {
        String alias = createUniqueAlias(p11Certificate, aliases_);
        trustedCertificateAliasToPkcs11ObjectTable_.put(alias, p11Certificate);
        trustedCertificates_.put(alias, certificate);
        aliases_.add(alias);
      }

      // The iteration runs over a copy, so removing from the map here does not disturb it.
      pkcs11_certificates_table.remove(certificate);
    }
  }

  /**
   * Returns an ID that no object on the token carries, found by incrementing a big-endian counter
   * and searching after each step. Counting starts from startingID when it is non-empty, else from
   * lastNewID_, else from twenty zero bytes. The array counting starts from is incremented in
   * place, so the result has the same length as that array. The value is incremented before the
   * first search, so the starting value itself is never returned.
   */
  protected byte[] generateNewID(byte[] startingID) throws TokenException {
    byte[] newID;
    if (startingID != null && startingID.length > 0) {
      newID = startingID;
    } else {
      if (lastNewID_ == null) {
        newID = new byte[20];
      } else {
        newID = lastNewID_;
      }
    }

    iaik.pkcs.pkcs11.objects.GenericTemplate keyTemplate = new iaik.pkcs.pkcs11.objects.GenericTemplate();
    iaik.pkcs.pkcs11.objects.ByteArrayAttribute idAtr = new iaik.pkcs.pkcs11.objects.ByteArrayAttribute(
        iaik.pkcs.pkcs11.objects.Attribute.ID);
    idAtr.setByteArrayValue(newID);
    keyTemplate.addAttribute(idAtr);

    // increment the ID until no object on the token uses it
    for (boolean foundID = false; !foundID;) {
      int carry = 0;
      int i = newID.length - 1;
      // Adds one to the last byte and carries leftward. For example, ...0x12 0xFF becomes ...0x13
      // 0x00, because the old byte 0xFF is greater than the new 0x00 when both are masked to
      // unsigned. When every byte is 0xFF, the loop stops at index 0 and the value wraps to all
      // zeros.
      do {
        int oldValue = newID[i];
        newID[i]++;
        carry = ((oldValue & 0xFF) > (newID[i] & 0xFF)) ? 1 : 0;
        i--;
      } while (carry != 0 && i >= 0);

      // The search runs on the write session, which callers must have opened. The template holds
      // only the ID, so any object with that ID counts as a clash.
      writeSession_.findObjectsInit(keyTemplate);
      iaik.pkcs.pkcs11.objects.Object[] foundObjects = writeSession_.findObjects(1);
      writeSession_.findObjectsFinal();
      if (foundObjects.length == 0) {
        foundID = true;
      }
    }

    lastNewID_ = newID;

    return lastNewID_;
  }

  /**
   * Combines, with MechanismInfo.or, the info of every mechanism in the per-algorithm list that
   * the token advertises. The combined value is what setKeyAttributes checks before setting each
   * usage flag. It returns an empty MechanismInfo when the algorithm is known but the token lists
   * none of its mechanisms. It returns null when there is no token, or when the algorithm is not
   * RSA, DSA, DH, ECDSA or KEA.
   */
  protected MechanismInfo getMechanismFeaturesSupport(String keyAlgorithm) throws TokenException {
    MechanismInfo result = null;
    Token token = tokenManager_.getToken();
    if (token != null) {
      // The mechanism list is put in a HashSet, so each membership test below is a hash lookup.
      HashSet mechanismSet = new HashSet(Arrays.asList(token.getMechanismList()));
      if (keyAlgorithm.equalsIgnoreCase("RSA")) {
        result = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.RSA_PKCS)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.RSA_PKCS);
          result = result.or(mechInfo);
        }

        if (mechanismSet.contains(Mechanism.MD2_RSA_PKCS)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.MD2_RSA_PKCS);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.MD5_RSA_PKCS)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.MD5_RSA_PKCS);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.SHA1_RSA_PKCS)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.SHA1_RSA_PKCS);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.RIPEMD128_RSA_PKCS)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.RIPEMD128_RSA_PKCS);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.RIPEMD160_RSA_PKCS)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.RIPEMD160_RSA_PKCS);
          result = result.or(mechInfo);
        }

        if (mechanismSet.contains(Mechanism.RSA_X_509)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.RSA_X_509);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.RSA_9796)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.RSA_9796);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.RSA_PKCS_OAEP)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.RSA_PKCS_OAEP);
          result = result.or(mechInfo);
        }
      } else if (keyAlgorithm.equalsIgnoreCase("DSA")) {
        result = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.DSA)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.DSA);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.DSA_SHA1)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.DSA_SHA1);
          result = result.or(mechInfo);
        }
      } else if (keyAlgorithm.equalsIgnoreCase("DH")) {
        result = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.DH_PKCS_DERIVE)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.DH_PKCS_DERIVE);
          result = result.or(mechInfo);
        }
      } else if (keyAlgorithm.equalsIgnoreCase("ECDSA")) {
        result = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.ECDSA)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.ECDSA);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.ECDSA_SHA1)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.ECDSA_SHA1);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.ECDH1_COFACTOR_DERIVE)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.ECDH1_COFACTOR_DERIVE);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.ECDH1_DERIVE)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.ECDH1_DERIVE);
          result = result.or(mechInfo);
        }
        if (mechanismSet.contains(Mechanism.ECMQV_DERIVE)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.ECMQV_DERIVE);
          result = result.or(mechInfo);
        }
      } else if (keyAlgorithm.equalsIgnoreCase("KEA")) {
        result = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.KEA_KEY_DERIVE)) {
          MechanismInfo mechInfo = token.getMechanismInfo(Mechanism.KEA_KEY_DERIVE);
          result = result.or(mechInfo);
        }
      }
    }
    return result;
  }

  /**
   * Reports the inverse of useUserSession_. True means the user is logged in only when a key
   * lookup misses, as in engineGetKey.
   */
  protected boolean getReadProtectedKeyOnDemand() {
    return !useUserSession_;
  }

  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  /**
   * Creates empty tables, reads the login-on-demand setting of the token manager's provider and
   * marks the tables stale. The scan itself waits for the first query. When a token is present, a
   * read session is opened now, which also logs in when useUserSession_ is true.
   */
  protected void initialize() throws IAIKPkcs11Exception {
    aliases_ = new HashSet();
    keys_ = new Hashtable();
    certificateChains_ = new Hashtable();
    trustedCertificates_ = new Hashtable();
    keyAliasToPkcs11ObjectTable_ = new Hashtable();
    certificateChainAliasToPkcs11ObjectsTable_ = new Hashtable();
    trustedCertificateAliasToPkcs11ObjectTable_ = new Hashtable();
    useUserSession_ = !tokenManager_.getProvider().isLoginKeystoreOnDemand();
    setUpToDate(false);
    try{
      if (tokenManager_.isTokenPresent()){
        ensureReadSession();
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Treats a certificate as end-user unless it has a basic constraints extension with the CA flag
   * set. An unreadable extension becomes a CertificateException.
   */
  protected boolean isEndUserCertificate(iaik.x509.X509Certificate cert) throws CertificateException {
    boolean result = true;
    try {
      BasicConstraints basicConstraints = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
      if (basicConstraints != null) {
        result = !basicConstraints.ca();
      }
    } catch (X509ExtensionInitException ex) {
      throw new CertificateException(ex.toString());
    }

    return result;
  }

  /**
   * Accepts any token manager.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    return true;
  }

  /**
   * Clears isUpToDate_ when the token's label, manufacturer, model, serial number, or free private
   * or public memory differ from the last scan, or when a token appeared or vanished. It never
   * sets the flag to true. Comparing free memory lets writes that change the token's free space
   * trigger a rescan even when the token is the same.
   */
  protected boolean isUpToDate() throws TokenException {
    if (tokenManager_.isTokenPresent()) {
      Token token = tokenManager_.getToken();
      TokenInfo tokenInfo = token.getTokenInfo();
      if (infoOfRecentToken_ == null || !infoOfRecentToken_.getLabel().equals(tokenInfo.getLabel())
          || !infoOfRecentToken_.getManufacturerID().equals(tokenInfo.getManufacturerID())
          || !infoOfRecentToken_.getModel().equals(tokenInfo.getModel())
          || !infoOfRecentToken_.getSerialNumber().equals(tokenInfo.getSerialNumber())
          || infoOfRecentToken_.getFreePrivateMemory() != tokenInfo.getFreePrivateMemory()
          || infoOfRecentToken_.getFreePublicMemory() != tokenInfo.getFreePublicMemory()) {
        isUpToDate_ = false;
      }
    } else {
      if (infoOfRecentToken_ != null) {
        isUpToDate_ = false;
      }
    }
    return isUpToDate_;
  }

  /**
   * Authorises the read session, opening it first if needed, and returns the result of
   * makeAuthorizedSession. engineGetKey treats true as a reason to rescan. Token errors become
   * IAIKPkcs11Exception.
   */
  protected boolean loginSession() {
    try {
      if (readSession_ == null) {
        openReadSession();
      }
      return tokenManager_.makeAuthorizedSession(readSession_, null);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Logs out through whichever session exists, preferring the read session; with neither, nothing
   * happens. The tables are marked stale, as the private entries are no longer visible.
   */
  protected void logoutSession() {
    try {
      if (readSession_ != null) {
        tokenManager_.logout(readSession_);
      } else if (writeSession_ != null) {
        tokenManager_.logout(writeSession_);
      }
      setUpToDate(false);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * While a write session is open, the read session becomes the same object, so searches and
   * writes then share one session.
   */
  protected void openReadSession() {
    try {
      readSession_ = (writeSession_ != null) ? writeSession_ : tokenManager_.getSession(false);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Requests a read-write session. Any existing writeSession_ reference is overwritten, so callers
   * dispose of the old session first.
   */
  protected void openWriteSession() {
    try {
      writeSession_ = tokenManager_.getSession(true);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Reads the whole stream to its end as UTF-8 text and returns it as the provider name. Nothing
   * marks the end of the name, so the stream must contain the name alone. The stream is not
   * closed.
   */
  protected String readProviderName(InputStream inputStream) throws IOException {
    // read provider name
    char[] cbuffer = new char[64];
    int charsRead = 0;

    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
    CharArrayWriter charArrayBuffer = new CharArrayWriter(64);

    while ((charsRead = inputStreamReader.read(cbuffer, 0, cbuffer.length)) >= 0) {
      charArrayBuffer.write(cbuffer, 0, charsRead);
    }
    charArrayBuffer.flush();

    return new String(charArrayBuffer.toCharArray());
  }

  /**
   * Sets the private-key usage flags. With a key usage extension in the certificate, decrypt needs
   * data or key encipherment. Sign and sign-recover need digital signature, cert sign, CRL sign or
   * non-repudiation; derive needs key agreement; unwrap needs key encipherment. When usedFeatures
   * is given, each flag also needs the token's mechanism flag. Without the extension, the flags
   * follow usedFeatures alone, or are all true when that is null too. For example,
   * digitalSignature alone with a signing token gives sign true and decrypt, derive and unwrap
   * false.
   */
  protected void setKeyAttributes(iaik.pkcs.pkcs11.objects.PrivateKey key, X509Certificate certificate,
      MechanismInfo usedFeatures) throws X509ExtensionException, CertificateException {
    if (key == null) {
      throw new NullPointerException("Argument \"keyTemplate\" must not be null.");
    }
    KeyUsage keyUsage = null;
    if (certificate != null) {
      if (!(certificate instanceof iaik.x509.X509Certificate)) {
        // Non-IAIK certificates are re-parsed from their encoding, so the KeyUsage extension can
        // be read.
        certificate = new iaik.x509.X509Certificate(certificate.getEncoded());
      }
      iaik.x509.X509Certificate iaikCertificate = (iaik.x509.X509Certificate) certificate;
      keyUsage = (KeyUsage) iaikCertificate.getExtension(KeyUsage.oid);
    }
    if (keyUsage != null) {
      int keyUsageValue = keyUsage.get();
      if (usedFeatures != null) {
        key.getDecrypt().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.dataEncipherment) != 0 || (keyUsageValue & KeyUsage.keyEncipherment) != 0)
                && usedFeatures.isDecrypt()));
        key.getSign().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.digitalSignature) != 0
                || (keyUsageValue & KeyUsage.keyCertSign) != 0
                || (keyUsageValue & KeyUsage.cRLSign) != 0 || (keyUsageValue & KeyUsage.nonRepudiation) != 0)
                && usedFeatures.isSign()));
        key.getSignRecover().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.digitalSignature) != 0
                || (keyUsageValue & KeyUsage.keyCertSign) != 0
                || (keyUsageValue & KeyUsage.cRLSign) != 0 || (keyUsageValue & KeyUsage.nonRepudiation) != 0)
                && usedFeatures.isSignRecover()));
        key.getDerive().setBooleanValue(new Boolean((keyUsageValue & KeyUsage.keyAgreement) != 0 && usedFeatures.isDerive()));
        key.getUnwrap()
            .setBooleanValue(new Boolean((keyUsageValue & KeyUsage.keyEncipherment) != 0 && usedFeatures.isUnwrap()));
      } else {
        key.getDecrypt().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.dataEncipherment) != 0 || (keyUsageValue & KeyUsage.keyEncipherment) != 0)));
        key.getSign().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.digitalSignature) != 0
                || (keyUsageValue & KeyUsage.keyCertSign) != 0
                || (keyUsageValue & KeyUsage.cRLSign) != 0 || (keyUsageValue & KeyUsage.nonRepudiation) != 0)));
        key.getSignRecover().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.digitalSignature) != 0
                || (keyUsageValue & KeyUsage.keyCertSign) != 0
                || (keyUsageValue & KeyUsage.cRLSign) != 0 || (keyUsageValue & KeyUsage.nonRepudiation) != 0)));
        key.getDerive().setBooleanValue(new Boolean((keyUsageValue & KeyUsage.keyAgreement) != 0));
        key.getUnwrap().setBooleanValue(new Boolean((keyUsageValue & KeyUsage.keyEncipherment) != 0));
      }
    } else {
      if (usedFeatures != null) {
        key.getSign().setBooleanValue(new Boolean(usedFeatures.isSign()));
        key.getSignRecover().setBooleanValue(new Boolean(usedFeatures.isSignRecover()));
        key.getDecrypt().setBooleanValue(new Boolean(usedFeatures.isDecrypt()));
        key.getDerive().setBooleanValue(new Boolean(usedFeatures.isDerive()));
        key.getUnwrap().setBooleanValue(new Boolean(usedFeatures.isUnwrap()));
      } else {
        key.getSign().setBooleanValue(Boolean.TRUE);
        key.getSignRecover().setBooleanValue(Boolean.TRUE);
        key.getDecrypt().setBooleanValue(Boolean.TRUE);
        key.getDerive().setBooleanValue(Boolean.TRUE);
        key.getUnwrap().setBooleanValue(Boolean.TRUE);
      }
    }
  }

  /**
   * Public-key counterpart of the method above. Encrypt follows data encipherment only, verify and
   * verify-recover follow the signing bits, derive follows key agreement and wrap follows key
   * encipherment. When usedFeatures is given, each flag is further limited by it. All flags are
   * true when neither a key usage extension nor usedFeatures exists. Unlike decrypt on the private
   * side, key encipherment alone does not set encrypt.
   */
  protected void setKeyAttributes(iaik.pkcs.pkcs11.objects.PublicKey key, X509Certificate certificate,
      MechanismInfo usedFeatures) throws X509ExtensionException, CertificateException {
    if (key == null) {
      throw new NullPointerException("Argument \"keyTemplate\" must not be null.");
    }
    KeyUsage keyUsage = null;
    if (certificate != null) {
      if (!(certificate instanceof iaik.x509.X509Certificate)) {
        certificate = new iaik.x509.X509Certificate(certificate.getEncoded());
      }
      iaik.x509.X509Certificate iaikCertificate = (iaik.x509.X509Certificate) certificate;
      keyUsage = (KeyUsage) iaikCertificate.getExtension(KeyUsage.oid);
    }
    if (keyUsage != null) {
      int keyUsageValue = keyUsage.get();
      if (usedFeatures != null) {
        key.getEncrypt()
            .setBooleanValue(new Boolean((keyUsageValue & KeyUsage.dataEncipherment) != 0 && usedFeatures.isEncrypt()));
        key.getVerify().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.digitalSignature) != 0
                || (keyUsageValue & KeyUsage.keyCertSign) != 0
                || (keyUsageValue & KeyUsage.cRLSign) != 0 || (keyUsageValue & KeyUsage.nonRepudiation) != 0)
                && usedFeatures.isVerify()));
        key.getVerifyRecover().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.digitalSignature) != 0
                || (keyUsageValue & KeyUsage.keyCertSign) != 0
                || (keyUsageValue & KeyUsage.cRLSign) != 0 || (keyUsageValue & KeyUsage.nonRepudiation) != 0)
                && usedFeatures.isVerifyRecover()));
        key.getDerive().setBooleanValue(new Boolean((keyUsageValue & KeyUsage.keyAgreement) != 0 && usedFeatures.isDerive()));
        key.getWrap()
            .setBooleanValue(new Boolean((keyUsageValue & KeyUsage.keyEncipherment) != 0 && usedFeatures.isWrap()));
      } else {
        key.getEncrypt().setBooleanValue(new Boolean((keyUsageValue & KeyUsage.dataEncipherment) != 0));
        key.getVerify().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.digitalSignature) != 0
                || (keyUsageValue & KeyUsage.keyCertSign) != 0
                || (keyUsageValue & KeyUsage.cRLSign) != 0 || (keyUsageValue & KeyUsage.nonRepudiation) != 0)));
        key.getVerifyRecover().setBooleanValue(
            new Boolean(((keyUsageValue & KeyUsage.digitalSignature) != 0
                || (keyUsageValue & KeyUsage.keyCertSign) != 0
                || (keyUsageValue & KeyUsage.cRLSign) != 0 || (keyUsageValue & KeyUsage.nonRepudiation) != 0)));
        key.getDerive().setBooleanValue(new Boolean((keyUsageValue & KeyUsage.keyAgreement) != 0));
        key.getWrap().setBooleanValue(new Boolean((keyUsageValue & KeyUsage.keyEncipherment) != 0));
      }
    } else {
      if (usedFeatures != null) {
        key.getVerify().setBooleanValue(new Boolean(usedFeatures.isVerify()));
        key.getVerifyRecover().setBooleanValue(new Boolean(usedFeatures.isVerifyRecover()));
        key.getEncrypt().setBooleanValue(new Boolean(usedFeatures.isEncrypt()));
        key.getDerive().setBooleanValue(new Boolean(usedFeatures.isDerive()));
        key.getWrap().setBooleanValue(new Boolean(usedFeatures.isWrap()));
      } else {
        key.getVerify().setBooleanValue(Boolean.TRUE);
        key.getVerifyRecover().setBooleanValue(Boolean.TRUE);
        key.getEncrypt().setBooleanValue(Boolean.TRUE);
        key.getDerive().setBooleanValue(Boolean.TRUE);
        key.getWrap().setBooleanValue(Boolean.TRUE);
      }
    }
  }

  /**
   * Switches between logging in for every scan and logging in on demand. The argument and the
   * field are inverse, so equal values mean the setting actually changes. For example, with
   * useUserSession_ true, passing true sets it to false and marks the tables stale, while passing
   * false changes nothing.
   */
  protected void setReadProtectedKeyOnDemand(boolean value) {
    if (value == useUserSession_) {
      useUserSession_ = !value;
      setUpToDate(false);
    }
  }

  protected void setUpToDate(boolean value) {
    isUpToDate_ = value;
  }

  /**
   * Reports whether a different token is present, or a token appeared or vanished, by comparing
   * label, manufacturer, model and serial number with the last scan. Unlike isUpToDate it ignores
   * free memory, so sessions are kept across writes to the same token.
   */
  protected boolean tokenChanged() throws TokenException {
    boolean result = false;
    if (tokenManager_.isTokenPresent()) {
      Token token = tokenManager_.getToken();
      TokenInfo tokenInfo = token.getTokenInfo();
      if (infoOfRecentToken_ == null || !infoOfRecentToken_.getLabel().equals(tokenInfo.getLabel())
          || !infoOfRecentToken_.getManufacturerID().equals(tokenInfo.getManufacturerID())
          || !infoOfRecentToken_.getModel().equals(tokenInfo.getModel())
          || !infoOfRecentToken_.getSerialNumber().equals(tokenInfo.getSerialNumber())) {
        result = true;
      }
    } else {
      if (infoOfRecentToken_ != null) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Records the token info first and then scans. The up-to-date flag is set only after the scan
   * finishes, so on a KeyStoreException or TokenException the error is printed and the next query
   * rescans.
   */
  protected void updateTables() {
    try {
      infoOfRecentToken_ = tokenManager_.getToken().getTokenInfo();
      findKeysAndCertificateTables();
      setUpToDate(true);
    } catch (KeyStoreException ex) {
      ex.printStackTrace(IAIKPkcs11.errorStream_);
    } catch (TokenException ex) {
      ex.printStackTrace(IAIKPkcs11.errorStream_);
    }
  }

  /**
   * Writes the provider name as raw UTF-8 bytes with no length or terminator, matching
   * readProviderName, which reads to the end of the stream.
   */
  protected void writeProviderName(String providerName, OutputStream outputStream) throws IOException {
    byte[] providerNameArray = providerName.getBytes("UTF-8");
    outputStream.write(providerNameArray);
  }
}
