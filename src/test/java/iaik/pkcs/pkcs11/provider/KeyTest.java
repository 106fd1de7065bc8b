/*
 * Tests that keys made or imported through the provider land on the token as its key classes, and
 * that they read back equal to what went in. The static provider_ and tokenManager_ are set once
 * before all tests. Every token object a test creates is added to tokenKeys_, and tearDown
 * destroys them through one authorized session before removing the provider. dhParams_ is filled
 * lazily on first use, so every DH template in a run carries the same prime and base. DH key
 * agreement needs that shared group. Helpers such as onToken and extractable change the template
 * they are given and return it.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreementSpec;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerationSpec;
import iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DsaPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DsaPublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11RsaPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11RsaPublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tests key generation, DH key agreement and the key factories of the provider on the token. */
public class KeyTest
{

  /** The DER encoded parameters of the named curve P-256. */
  protected static final byte[] P256 = { 6, 8, 42, -122, 72, -50, 61, 3, 1, 7 };

  /** The provider under test. */
  protected static IAIKPkcs11 provider_;

  /** The token manager of the provider. */
  protected static TokenManager tokenManager_;

  /** The token objects the tests made, destroyed at the end. */
  protected static List tokenKeys_ = new ArrayList();

  /** Creates the provider. */
  @BeforeClass
  public static void setUp()
  {
    // Other tests in the package get the provider from the same fixture; it is stored here for all
    // tests in this class.
    provider_ = TokenFixture.provider();
    tokenManager_ = provider_.getTokenManager();
  }

  /** Destroys the token objects the tests made and removes the provider. */
  @AfterClass
  public static void tearDown()
    throws Exception
  {
    // Destroying the collected objects is done in a session that makeAuthorizedSession has
    // prepared, and only one session is taken and disposed for the whole list.
    Session session = tokenManager_.getSession(true);
    tokenManager_.makeAuthorizedSession(session, null);
    for (int i = 0; i < tokenKeys_.size(); i++) {
      // Each entry is an IAIKPKCS11Key, public, private or secret, and its underlying PKCS#11
      // object is what gets destroyed. An empty list destroys nothing.
      session.destroyObject(((IAIKPKCS11Key) tokenKeys_.get(i)).getKeyObject());
    }
    tokenManager_.disposeSession(session);
    Security.removeProvider(provider_.getName());
  }

  /** Sets the token flag and a unique label on a template. */
  protected static iaik.pkcs.pkcs11.objects.Key onToken(iaik.pkcs.pkcs11.objects.Key template)
  {
    // The nanoTime suffix gives each template a fresh label, so a search by label finds only the
    // object made from it.
    template.getToken().setBooleanValue(Boolean.TRUE);
    template.getLabel().setCharArrayValue(("KeyTest-" + System.nanoTime()).toCharArray());
    return template;
  }

  /** Makes a secret key template readable. */
  protected static SecretKey extractable(SecretKey template)
  {
    // Both flags are needed so that getEncoded and the VALUE attribute can return the key bytes,
    // which the tests compare.
    template.getExtractable().setBooleanValue(Boolean.TRUE);
    template.getSensitive().setBooleanValue(Boolean.FALSE);
    return template;
  }

  /** Returns a JDK key pair. */
  protected static KeyPair jdkKeyPair(String algorithm, int size)
    throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(size);
    return generator.generateKeyPair();
  }

  /** Parses the X.509 encoding of a public key with the JDK. */
  protected static PublicKey parse(PublicKey key)
    throws Exception
  {
    // Round-tripping through the JDK factory checks that the provider's getEncoded yields a
    // standard X.509 SubjectPublicKeyInfo the JDK can parse.
    return KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(key
        .getEncoded()));
  }

  /** Job 1: secret keys of each type are generated as session and as token objects. */
  @Test
  public void generatesSecretKeys()
    throws Exception
  {
    AESSecretKey aes = new AESSecretKey();
    aes.getValueLen().setLongValue(new Long(16));
    GenericSecretKey generic = new GenericSecretKey();
    ((LongAttribute) generic.getAttributeTable().get(Attribute.VALUE_LEN)).setLongValue(new Long(20));
    // Each row holds the algorithm name for KeyGenerator, the template, and the name the generated
    // key must report. DES2 stays "DES2" rather than being mapped to another name.
    Object[][] cases = { { "AES", aes, "AES" }, { "DES", new DESSecretKey(), "DES" },
        { "DES2", new DES2SecretKey(), "DES2" }, { "DESede", new DES3SecretKey(), "DESede" },
        { "GENERIC_SECRET", generic, "GENERIC_SECRET" } };
    for (int i = 0; i < cases.length; i++) {
      KeyGenerator generator = KeyGenerator.getInstance((String) cases[i][0], provider_);
      // The extractable call changes the template in the array, so aes is already readable when it
      // is reused below.
      generator.init(new PKCS11KeyGenerationSpec(tokenManager_, extractable((SecretKey) cases[i][1]),
          false, true));
      javax.crypto.SecretKey key = generator.generateKey();
      assertTrue(key instanceof IAIKPKCS11SecretKey);
      assertEquals(cases[i][2], key.getAlgorithm());
    }

    // Here aes gets the token flag and a label on top of its length and readability, so the key
    // stored below can be found and its value read.
    onToken(aes);
    KeyGenerator generator = KeyGenerator.getInstance("AES", provider_);
    // a new init with a read-write spec does not keep the read-only session of the last init
    generator.init(new PKCS11KeyGenerationSpec(tokenManager_, aes, true, true));
    // Specs with false as the third argument are the ones these tests use whenever a template is
    // marked for the token.
    generator.init(new PKCS11KeyGenerationSpec(tokenManager_, aes, false, true));
    IAIKPKCS11SecretKey key = (IAIKPKCS11SecretKey) generator.generateKey();
    tokenKeys_.add(key);
    // The length matches the 16 set as ValueLen on the aes template.
    assertEquals(16, key.getEncoded().length);

    AESSecretKey byLabel = new AESSecretKey();
    byLabel.getLabel().setCharArrayValue(aes.getLabel().getCharArrayValue());
    Session session = tokenManager_.getSession(true);
    tokenManager_.makeAuthorizedSession(session, null);
    session.findObjectsInit(byLabel);
    // Up to two objects are asked for so that a duplicate label would show up as a length of 2 and
    // fail the check below.
    iaik.pkcs.pkcs11.objects.Object[] found = session.findObjects(2);
    session.findObjectsFinal();
    tokenManager_.disposeSession(session);
    assertEquals(1, found.length);
    // The value read straight from the PKCS#11 object must equal the provider key's encoding. This
    // works only because the template was made extractable and non-sensitive.
    assertArrayEquals(key.getEncoded(), ((AESSecretKey) found[0]).getValue().getByteArrayValue());
  }

  /** Job 2: token key pairs are the typed keys; their public encodings parse with the JDK. */
  @Test
  public void generatesKeyPairs()
    throws Exception
  {
    RSAPublicKey rsaTemplate = new RSAPublicKey();
    rsaTemplate.getModulusBits().setLongValue(new Long(1024));
    // The public exponent is given as big-endian unsigned bytes, and the modulus size in bits is
    // given separately.
    rsaTemplate.getPublicExponent().setByteArrayValue(new byte[] { 1, 0, 1 });
    KeyPair rsa = TokenFixture.generateKeyPair(provider_, "RSA", rsaTemplate, new RSAPrivateKey());
    assertTrue(rsa.getPrivate() instanceof IAIKPKCS11RsaPrivateKey);
    java.security.interfaces.RSAPublicKey rsaPublic = (IAIKPKCS11RsaPublicKey) rsa.getPublic();
    assertEquals(1024, rsaPublic.getModulus().bitLength());
    assertEquals(rsaPublic.getModulus(), ((java.security.interfaces.RSAPublicKey) parse(rsaPublic))
        .getModulus());

    // The token needs explicit p, q and g. They are taken from a freshly generated 2048-bit JDK
    // key, and unsignedBigIntergerToByteArray turns them into unsigned byte arrays.
    java.security.interfaces.DSAParams params = ((java.security.interfaces.DSAPublicKey) jdkKeyPair(
        "DSA", 2048).getPublic()).getParams();
    DSAPublicKey dsaTemplate = new DSAPublicKey();
    dsaTemplate.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getP()));
    dsaTemplate.getSubprime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getQ()));
    dsaTemplate.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getG()));
    KeyPair dsa = TokenFixture.generateKeyPair(provider_, "DSA", dsaTemplate, new DSAPrivateKey());
    assertTrue(dsa.getPrivate() instanceof IAIKPKCS11DsaPrivateKey);
    java.security.interfaces.DSAPublicKey dsaPublic = (IAIKPKCS11DsaPublicKey) dsa.getPublic();
    java.security.interfaces.DSAPublicKey dsaParsed =
        (java.security.interfaces.DSAPublicKey) parse(dsaPublic);
    assertEquals(dsaPublic.getY(), dsaParsed.getY());
    // Checking q after the JDK parse shows the parameters survive the provider's encoding, not
    // just y.
    assertEquals(params.getQ(), dsaParsed.getParams().getQ());

    KeyPair dh = TokenFixture.generateKeyPair(provider_, "DH", dhTemplate(), new DHPrivateKey());
    assertTrue(dh.getPrivate() instanceof IAIKPKCS11DhPrivateKey);
    javax.crypto.interfaces.DHPublicKey dhPublic = (IAIKPKCS11DhPublicKey) dh.getPublic();
    javax.crypto.interfaces.DHPublicKey dhParsed = (javax.crypto.interfaces.DHPublicKey) parse(dhPublic);
    assertEquals(dhPublic.getY(), dhParsed.getY());
    assertEquals(dhParams_.getP(), dhParsed.getParams().getP());

    ECDSAPublicKey ecTemplate = new ECDSAPublicKey();
    ecTemplate.getEcdsaParams().setByteArrayValue(P256);
    KeyPair ec = TokenFixture.generateKeyPair(provider_, "ECDSA", ecTemplate, new ECDSAPrivateKey());
    // The exact class is checked: an ECDSA private key is the plain IAIKPKCS11PrivateKey, not a
    // typed subclass as for RSA, DSA and DH.
    assertTrue(ec.getPrivate().getClass() == IAIKPKCS11PrivateKey.class);
    IAIKPKCS11PublicKey ecPublic = (IAIKPKCS11PublicKey) ec.getPublic();
    // The EC public key is encoded through the provider's KeyFactory getKeySpec and then parsed by
    // the JDK under the name "EC".
    X509EncodedKeySpec ecSpec = (X509EncodedKeySpec) KeyFactory.getInstance("ECDSA", provider_)
        .getKeySpec(ecPublic, X509EncodedKeySpec.class);
    ECPublicKey ecParsed = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(ecSpec);
    byte[] point = ((ECDSAPublicKey) ecPublic.getKeyObject()).getEcPoint().getByteArrayValue();
    // For P-256 the two coordinates are 32 bytes each and end the point value. Counting from the
    // end skips any prefix before them, so a 67-byte value compares bytes 3 to 34 as X.
    assertEquals(new BigInteger(1, Arrays.copyOfRange(point, point.length - 64, point.length - 32)),
        ecParsed.getW().getAffineX());
  }

  /** Job 3: two DH key pairs agree on the same token secret key, also on a reused agreement. */
  @Test
  public void agreesOnDhSecret()
    throws Exception
  {
    DHPrivateKey privateTemplate = new DHPrivateKey();
    // The derive flag lets the private key be used for derivation. The same template object serves
    // both pairs.
    privateTemplate.getDerive().setBooleanValue(Boolean.TRUE);
    KeyPair a = TokenFixture.generateKeyPair(provider_, "DH", dhTemplate(), privateTemplate);
    KeyPair b = TokenFixture.generateKeyPair(provider_, "DH", dhTemplate(), privateTemplate);
    byte[] secretA = agree(a.getPrivate(), b.getPublic());
    // The agreed secret has the 16 bytes set as ValueLen in agree, whatever the size of the DH
    // group.
    assertEquals(16, secretA.length);
    // Agreeing from either side must give the same bytes, which holds only because both pairs
    // share dhParams_.
    assertArrayEquals(secretA, agree(b.getPrivate(), a.getPublic()));

    KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman", provider_);
    PKCS11KeyAgreementSpec spec = new PKCS11KeyAgreementSpec(tokenManager_, null, false, true);
    try {
      // A public key as init key must be rejected with InvalidKeyException; reaching fail means it
      // was accepted.
      agreement.init(a.getPublic(), spec);
      fail();
    } catch (InvalidKeyException ex) {
      // the init key must be the private key
    }
    agreement.init(a.getPrivate(), spec);
    try {
      // Likewise a private key given to doPhase must be rejected.
      agreement.doPhase(b.getPrivate(), true);
      fail();
    } catch (InvalidKeyException ex) {
      // the phase key must be the public key
    }

    // a session key takes the agreement's session; the next phase takes a new one
    AESSecretKey template = new AESSecretKey();
    template.getValueLen().setLongValue(new Long(16));
    agreement.init(a.getPrivate(), new PKCS11KeyAgreementSpec(tokenManager_, extractable(template),
        true, true));
    agreement.doPhase(b.getPublic(), true);
    // A second final doPhase with the same peer key is allowed, and the secret below still
    // matches.
    agreement.doPhase(b.getPublic(), true);
    assertArrayEquals(secretA, agreement.generateSecret());
    // a new init with a read-write spec does not keep the read-only session of the last init
    agreement.init(a.getPrivate(), new PKCS11KeyAgreementSpec(tokenManager_, null, true, true));
    agreement.init(a.getPrivate(), new PKCS11KeyAgreementSpec(tokenManager_, onToken(template),
        false, true));
    // onToken changes the same template that was made extractable for the session-key case, so the
    // token key is readable too.
    agreement.doPhase(b.getPublic(), true);
    tokenKeys_.add(agreement.generateSecret("AES"));
    // After generateSecret("AES") has made the token key, a further generateSecret without a new
    // doPhase still returns the same bytes.
    assertArrayEquals(secretA, agreement.generateSecret());
  }

  /** A key pair generator initialized again with a read-write spec makes token keys. */
  @Test
  public void keyPairGeneratorTakesTheNewSpecsSession()
    throws Exception
  {
    ECDSAPublicKey publicTemplate = new ECDSAPublicKey();
    publicTemplate.getEcdsaParams().setByteArrayValue(P256);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDSA", provider_);
    generator.initialize(new PKCS11KeyPairGenerationSpec(tokenManager_, publicTemplate,
        new ECDSAPrivateKey(), true, true));
    // onToken changes publicTemplate in place. The first spec's template is the same object, so
    // only the second initialize's spec is used to generate.
    generator.initialize(new PKCS11KeyPairGenerationSpec(tokenManager_, (ECDSAPublicKey) onToken(
        publicTemplate), (ECDSAPrivateKey) onToken(new ECDSAPrivateKey()), false, true));
    KeyPair pair = generator.generateKeyPair();
    // Both halves are token objects and are added for destruction in tearDown.
    tokenKeys_.add(pair.getPublic());
    tokenKeys_.add(pair.getPrivate());
    assertTrue(((ECDSAPrivateKey) ((IAIKPKCS11Key) pair.getPrivate()).getKeyObject()).getToken()
        .getBooleanValue().booleanValue());
  }

  /** A session's reference count falls to 0 when its last key lets go. */
  @Test
  public void sessionReferenceCountFallsToZero()
    throws Exception
  {
    Session session = tokenManager_.getSession(true);
    // Per the values checked below, a fresh session's count goes to 1 with this call and 2 with
    // the next one.
    tokenManager_.increaseReferenceCount(session);
    assertEquals(2, tokenManager_.increaseReferenceCount(session));
    assertEquals(1, tokenManager_.decreaseReferenceCount(session));
    assertEquals(0, tokenManager_.decreaseReferenceCount(session));
    // Decreasing at 0 returns 0 again; the count does not go negative.
    assertEquals(0, tokenManager_.decreaseReferenceCount(session));
    tokenManager_.disposeSession(session);
  }

  /** Agrees on a token AES key with the provider's DH key agreement. */
  protected static byte[] agree(Key privateKey, Key publicKey)
    throws Exception
  {
    AESSecretKey template = new AESSecretKey();
    template.getValueLen().setLongValue(new Long(16));
    KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman", provider_);
    // Each call makes a new token AES key with its own label, and it is recorded so tearDown
    // removes it.
    agreement.init(privateKey, new PKCS11KeyAgreementSpec(tokenManager_, onToken(extractable(template)),
        false, true));
    agreement.doPhase(publicKey, true);
    IAIKPKCS11SecretKey key = (IAIKPKCS11SecretKey) agreement.generateSecret("AES");
    tokenKeys_.add(key);
    assertTrue(((SecretKey) key.getKeyObject()).getToken().getBooleanValue().booleanValue());
    // The bytes come from a second generateSecret on the same agreement, and they are compared
    // across both parties.
    return agreement.generateSecret();
  }

  /** The DH parameters of the tests. */
  protected static DHParameterSpec dhParams_;

  /** Returns a DH public key template with the test parameters. */
  protected static DHPublicKey dhTemplate()
    throws Exception
  {
    // The parameters are created once from a 2048-bit JDK DH key, so later templates reuse the
    // same p and g.
    if (dhParams_ == null) {
      dhParams_ = ((javax.crypto.interfaces.DHPublicKey) jdkKeyPair("DH", 2048).getPublic()).getParams();
    }
    // Only prime and base are set. The private value length and key bits are left to the token.
    DHPublicKey template = new DHPublicKey();
    template.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dhParams_.getP()));
    template.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dhParams_.getG()));
    return template;
  }

  /** Job 4: JDK keys go on the token through the key factories and read back equal. */
  @Test
  public void keyFactoriesPutKeysOnTheToken()
    throws Exception
  {
    roundTrip("RSA", jdkKeyPair("RSA", 1024), X509EncodedKeySpec.class, PKCS8EncodedKeySpec.class);
    roundTrip("DSA", jdkKeyPair("DSA", 2048), DSAPublicKeySpec.class, DSAPrivateKeySpec.class);
    roundTrip("DH", jdkKeyPair("DH", 2048), DHPublicKeySpec.class, DHPrivateKeySpec.class);
    // The JDK generates the pair as "EC", while the provider factory is asked for "ECDSA".
    // roundTrip picks the software factory from the JDK key's own algorithm name.
    roundTrip("ECDSA", jdkKeyPair("EC", 256), X509EncodedKeySpec.class, PKCS8EncodedKeySpec.class);

    SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
    SecretKeyFactory aesFactory = SecretKeyFactory.getInstance("AES", provider_);
    javax.crypto.SecretKey aesKey = aesFactory.generateSecret(new PKCS11KeySpec(aes, tokenManager_,
        extractable(new SecretKey()), false, true));
    // SecretKeySpec equality compares algorithm and bytes, so the spec read back from the token
    // must match both.
    assertEquals(aes, aesFactory.getKeySpec(aesKey, SecretKeySpec.class));
    // A random key from the JDK DESede generator is imported, and its raw bytes must come back
    // unchanged through DESedeKeySpec.
    byte[] desEde = KeyGenerator.getInstance("DESede").generateKey().getEncoded();
    SecretKeyFactory desEdeFactory = SecretKeyFactory.getInstance("DESede", provider_);
    javax.crypto.SecretKey desEdeKey = desEdeFactory.generateSecret(new PKCS11KeySpec(new DESedeKeySpec(
        desEde), tokenManager_, extractable(new SecretKey()), false, true));
    assertArrayEquals(desEde, ((DESedeKeySpec) desEdeFactory.getKeySpec(desEdeKey,
        DESedeKeySpec.class)).getKey());

    try {
      // A DSA spec given to the RSA factory must raise InvalidKeySpecException instead of creating
      // an object.
      KeyFactory.getInstance("RSA", provider_).generatePublic(new PKCS11KeySpec(new DSAPublicKeySpec(
          BigInteger.ONE, BigInteger.ONE, BigInteger.ONE, BigInteger.ONE), tokenManager_, null, false, true));
      fail();
    } catch (InvalidKeySpecException ex) {
      // expected
    }
  }

  /** Puts a JDK key pair on the token through the provider's key factory and reads it back. */
  protected static void roundTrip(String algorithm, KeyPair jdk, Class publicSpec, Class privateSpec)
    throws Exception
  {
    KeyFactory soft = KeyFactory.getInstance(jdk.getPublic().getAlgorithm());
    KeyFactory factory = KeyFactory.getInstance(algorithm, provider_);
    // CKA_EXTRACTABLE, which SoftHSM2 defaults to false
    BooleanAttribute extractable = new BooleanAttribute(new Long(0x162));
    extractable.setBooleanValue(Boolean.TRUE);
    GenericTemplate readable = new GenericTemplate();
    readable.addAttribute(extractable);
    // The public key is imported with no template, and the private key with the readable template,
    // so both can be read back.
    PublicKey publicKey = factory.generatePublic(new PKCS11KeySpec(soft.getKeySpec(jdk.getPublic(),
        publicSpec), tokenManager_, null, false, true));
    java.security.PrivateKey privateKey = factory.generatePrivate(new PKCS11KeySpec(soft.getKeySpec(
        jdk.getPrivate(), privateSpec), tokenManager_, readable, false, true));
    assertTrue(publicKey instanceof IAIKPKCS11PublicKey && privateKey instanceof IAIKPKCS11PrivateKey);
    // Each key is read back through the provider's getKeySpec with the same spec class, rebuilt by
    // the JDK factory, and must equal the original JDK key.
    assertEquals(jdk.getPublic(), soft.generatePublic(factory.getKeySpec(publicKey, publicSpec)));
    assertEquals(jdk.getPrivate(), soft.generatePrivate(factory.getKeySpec(privateKey, privateSpec)));
  }
}
