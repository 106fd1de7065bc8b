package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.provider.signatures.SignatureInputStream;
import iaik.pkcs.pkcs11.provider.signatures.SignatureOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the provider's signatures on the token, the signature streams and software delegation.
 */
public class SignatureTest
{

  /**
   * The message the tests sign.
   */
  protected static final byte[] MESSAGE = "The quick brown fox jumps over the lazy dog".getBytes();

  /**
   * The DER encoded prefix of a SHA-1 DigestInfo.
   */
  protected static final byte[] SHA1_PREFIX = new BigInteger("3021300906052b0e03021a05000414", 16)
      .toByteArray();

  /**
   * BouncyCastle, which verifies what the JDK lacks.
   */
  protected static final Provider BC = new BouncyCastleProvider();

  /**
   * The provider under test.
   */
  protected static IAIKPkcs11 provider_;

  /**
   * The token manager of the provider.
   */
  protected static TokenManager tokenManager_;

  /**
   * An RSA key pair on the token.
   */
  protected static KeyPair rsa_;

  /**
   * Creates the provider and an RSA key pair on the token.
   *
   * @throws Exception If the token fails.
   */
  @BeforeClass
  public static void setUp()
    throws Exception
  {
    provider_ = TokenFixture.provider();
    tokenManager_ = provider_.getTokenManager();
    RSAPublicKey template = new RSAPublicKey();
    // A 1024 bit modulus, so signatures and the raw block in rawSignaturesVerify are 128 bytes.
    template.getModulusBits().setLongValue(new Long(1024));
    template.getPublicExponent().setByteArrayValue(new byte[] { 1, 0, 1 });
    rsa_ = TokenFixture.generateKeyPair(provider_, "RSA", template, new RSAPrivateKey());
  }

  /**
   * Removes the provider.
   */
  @AfterClass
  public static void tearDown()
  {
    Security.removeProvider(provider_.getName());
  }

  /**
   * Parses the X.509 encoding of a token public key with the JDK.
   *
   * @param key The key.
   * @param algorithm The provider's key factory name.
   * @return The JDK key.
   * @throws Exception If the key cannot be parsed.
   */
  protected static PublicKey jdk(PublicKey key, String algorithm)
    throws Exception
  {
    // The provider's key factory gives the X.509 encoding for the JDK to parse; the JDK names the
    // ECDSA key factory "EC".
    KeySpec spec = KeyFactory.getInstance(algorithm, provider_).getKeySpec(key, X509EncodedKeySpec.class);
    return KeyFactory.getInstance(algorithm.equals("ECDSA") ? "EC" : algorithm).generatePublic(spec);
  }

  /**
   * Signs the message.
   *
   * @param signature The signature engine.
   * @param key The private key.
   * @param data The data.
   * @return The signature.
   * @throws Exception If signing fails.
   */
  protected static byte[] sign(Signature signature, PrivateKey key, byte[] data)
    throws Exception
  {
    signature.initSign(key);
    signature.update(data);
    return signature.sign();
  }

  /**
   * Verifies a signature.
   *
   * @param signature The signature engine.
   * @param key The public key.
   * @param data The data.
   * @param value The signature value.
   * @return Whether it verifies.
   * @throws Exception If verification fails.
   */
  protected static boolean verify(Signature signature, PublicKey key, byte[] data, byte[] value)
    throws Exception
  {
    signature.initVerify(key);
    signature.update(data);
    return signature.verify(value);
  }

  /**
   * Returns the SHA-1 hash of the message.
   *
   * @return The hash.
   * @throws Exception If SHA-1 is missing.
   */
  protected static byte[] sha1()
    throws Exception
  {
    return MessageDigest.getInstance("SHA-1").digest(MESSAGE);
  }

  /**
   * Job 1: the hash-then-sign RSA signatures verify with BouncyCastle and on the token, a changed
   * message is rejected, and a sign left unfinished does not block the next operation.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void rsaSignaturesVerify()
    throws Exception
  {
    // All are PKCS#1 v1.5 hash-then-sign; BouncyCastle verifies them, including digests the JDK
    // may lack.
    String[] names = { "SHA1withRSA", "MD5withRSA", "MD2withRSA", "RIPEMD160withRSA" };
    PublicKey jdkPublic = jdk(rsa_.getPublic(), "RSA");
    for (int i = 0; i < names.length; i++) {
      Signature signature = Signature.getInstance(names[i], provider_);
      byte[] value = sign(signature, rsa_.getPrivate(), MESSAGE);
      assertTrue(names[i], verify(Signature.getInstance(names[i], BC), jdkPublic, MESSAGE, value));
      assertTrue(names[i], verify(signature, rsa_.getPublic(), MESSAGE, value));
      // The same signature value must fail for a changed message.
      assertFalse(names[i], verify(signature, rsa_.getPublic(), "changed".getBytes(), value));
      // A sign and then a verify are started and left unfinished; the last sign must still give
      // the same value, as PKCS#1 v1.5 signatures are deterministic.
      signature.initSign(rsa_.getPrivate());
      signature.update(MESSAGE);
      signature.initVerify(rsa_.getPublic());
      signature.update(MESSAGE);
      assertArrayEquals(names[i], value, sign(signature, rsa_.getPrivate(), MESSAGE));
    }
  }

  /**
   * Returns whether r or s of a DER signature is shorter than the width.
   *
   * @param value The DER signature.
   * @param width The byte length of q or of the curve order.
   * @return Whether r or s has a leading zero byte at that width.
   */
  protected static boolean shortRS(byte[] value, int width)
  {
    ASN1Sequence sequence = ASN1Sequence.getInstance(value);
    // A value of at most 8 * width - 8 bits fits in width - 1 bytes, so at that width it starts
    // with a zero byte; with width 20 that is 152 bits or fewer.
    return (ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue().bitLength() <= 8 * width - 8)
        || (ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue().bitLength() <= 8 * width - 8);
  }

  /**
   * Signs on the token and with the JDK and verifies each with the other, until both gave a
   * signature whose r or s has a leading zero byte.
   *
   * @param name The signature and key factory name of the provider.
   * @param jdkName The JDK's signature name.
   * @param token The token key pair.
   * @param jdk The JDK key pair.
   * @param width The byte length of q or of the curve order.
   * @throws Exception If the test fails.
   */
  protected static void crossVerify(String name, String jdkName, KeyPair token, KeyPair jdk, int width)
    throws Exception
  {
    Signature signature = Signature.getInstance(name, provider_);
    Signature jdkSignature = Signature.getInstance(jdkName);
    PublicKey jdkPublic = jdk(token.getPublic(), name);
    // The JDK public key reaches the provider through a PKCS11KeySpec over its X.509 encoding, so
    // the token verifies JDK signatures.
    PublicKey tokenPublic = KeyFactory.getInstance(name, provider_).generatePublic(new PKCS11KeySpec(
        new X509EncodedKeySpec(jdk.getPublic().getEncoded()), tokenManager_, null, false, true));
    boolean tokenShort = false, jdkShort = false;
    // A short r or s turns up in roughly 1 of 128 signatures, so 3000 rounds leave room for both
    // sides to get one; the loop stops once both did.
    for (int i = 0; i < 3000 && !(tokenShort && jdkShort); i++) {
      // The index as bytes gives each round different data.
      byte[] data = BigInteger.valueOf(i).toByteArray();
      byte[] value = sign(signature, token.getPrivate(), data);
      assertTrue(verify(jdkSignature, jdkPublic, data, value));
      assertTrue(verify(signature, token.getPublic(), data, value));
      tokenShort |= shortRS(value, width);
      value = sign(jdkSignature, jdk.getPrivate(), data);
      assertTrue(verify(signature, tokenPublic, data, value));
      jdkShort |= shortRS(value, width);
    }
    assertTrue(tokenShort && jdkShort);
  }

  /**
   * Job 2: DSA and ECDSA signatures of the token verify with the JDK and JDK signatures verify on
   * the token, also where r or s has a leading zero byte.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void dsaAndEcdsaSignaturesVerify()
    throws Exception
  {
    // 20 is the byte length of q for 1024 bit DSA parameters, 32 that of the P-256 order.
    crossVerify("DSA", "SHA1withDSA", dsa(), jdkKeyPair("DSA", 1024), 20);
    crossVerify("ECDSA", "SHA1withECDSA", ec(), jdkKeyPair("EC", 256), 32);
  }

  /**
   * Returns a JDK key pair.
   *
   * @param algorithm The algorithm.
   * @param size The key size.
   * @return The key pair.
   * @throws Exception If generation fails.
   */
  protected static KeyPair jdkKeyPair(String algorithm, int size)
    throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(size);
    return generator.generateKeyPair();
  }

  /**
   * Returns a DSA key pair on the token, with the JDK's 1024 bit parameters.
   *
   * @return The key pair.
   * @throws Exception If generation fails.
   */
  protected static KeyPair dsa()
    throws Exception
  {
    // The token key takes the JDK's domain parameters, so its q has the same 20 bytes the width
    // assumes.
    DSAParams params = ((DSAKey) jdkKeyPair("DSA", 1024).getPublic()).getParams();
    DSAPublicKey template = new DSAPublicKey();
    template.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getP()));
    template.getSubprime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getQ()));
    template.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getG()));
    return TokenFixture.generateKeyPair(provider_, "DSA", template, new DSAPrivateKey());
  }

  /**
   * Returns a P-256 key pair on the token.
   *
   * @return The key pair.
   * @throws Exception If generation fails.
   */
  protected static KeyPair ec()
    throws Exception
  {
    ECDSAPublicKey template = new ECDSAPublicKey();
    template.getEcdsaParams().setByteArrayValue(new byte[] { 6, 8, 42, -122, 72, -50, 61, 3, 1, 7 });
    return TokenFixture.generateKeyPair(provider_, "ECDSA", template, new ECDSAPrivateKey());
  }

  /**
   * Job 3: RawRSA over a DigestInfo equals SHA1withRSA; RawRSAX509, RawDSA and RawECDSA verify with
   * the JDK.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void rawSignaturesVerify()
    throws Exception
  {
    // The 15 byte prefix and the 20 byte SHA-1 hash make the 35 byte DigestInfo that SHA1withRSA
    // signs.
    byte[] digestInfo = new byte[35];
    System.arraycopy(SHA1_PREFIX, 0, digestInfo, 0, 15);
    System.arraycopy(sha1(), 0, digestInfo, 15, 20);
    // RawRSA adds only the PKCS#1 padding, so signing the DigestInfo must match SHA1withRSA byte
    // for byte.
    assertArrayEquals(sign(Signature.getInstance("SHA1withRSA", provider_), rsa_.getPrivate(), MESSAGE),
        sign(Signature.getInstance("RawRSA", provider_), rsa_.getPrivate(), digestInfo));

    // 128 bytes is the 1024 bit modulus; the DigestInfo sits at 128 - 35 = 93, and the leading
    // zeros keep the block below the modulus.
    byte[] block = new byte[128];
    System.arraycopy(digestInfo, 0, block, 93, 35);
    // Unpadded public encryption undoes the raw X.509 signature and must give back the block.
    Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, jdk(rsa_.getPublic(), "RSA"));
    assertArrayEquals(block, cipher.doFinal(sign(Signature.getInstance("RawRSAX509", provider_),
        rsa_.getPrivate(), block)));

    KeyPair dsa = dsa();
    // NONEwithDSA and RawDSA both take the 20 byte hash itself as the data.
    assertTrue(verify(Signature.getInstance("NONEwithDSA"), jdk(dsa.getPublic(), "DSA"), sha1(), sign(
        Signature.getInstance("RawDSA", provider_), dsa.getPrivate(), sha1())));
    KeyPair ec = ec();
    assertTrue(verify(Signature.getInstance("NONEwithECDSA"), jdk(ec.getPublic(), "ECDSA"), sha1(), sign(
        Signature.getInstance("RawECDSA", provider_), ec.getPrivate(), sha1())));
  }

  /**
   * Job 4: SHA1withRSAPSS and RawRSAPSS sign with the caller's hash, MGF and salt length, and the
   * JDK's RSASSA-PSS verifies.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void pssSignaturesVerify()
    throws Exception
  {
    String[] names = { "SHA1withRSAPSS", "RawRSAPSS" };
    // Salt 20 for the hash-then-sign name, 32 for the raw one, so two salt lengths are covered.
    int[] salts = { 20, 32 };
    // RawRSAPSS gets the hash, SHA1withRSAPSS the message; both verify against MESSAGE, since the
    // JDK hashes it itself.
    byte[][] inputs = { MESSAGE, sha1() };
    for (int i = 0; i < names.length; i++) {
      Signature signature = Signature.getInstance(names[i], provider_);
      signature.setParameter(new PKCS11SignatureParameterSpec(new RSAPkcsPssParameters(Mechanism.SHA_1,
          sun.security.pkcs11.wrapper.PKCS11Constants.CKG_MGF1_SHA1, salts[i])));
      byte[] value = sign(signature, rsa_.getPrivate(), inputs[i]);
      Signature jdkSignature = Signature.getInstance("RSASSA-PSS");
      // SHA-1, MGF1 with SHA-1, the salt and trailer field 1 must match what the token used, or
      // verification fails.
      jdkSignature.setParameter(new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
          salts[i], 1));
      assertTrue(names[i], verify(jdkSignature, jdk(rsa_.getPublic(), "RSA"), MESSAGE, value));
    }
  }

  /**
   * Job 5: the Internal classes, named in a caller's algorithm file, sign on the token and the JDK
   * verifies.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void internalSignaturesVerify()
    throws Exception
  {
    String name = "SignatureTest-algorithms.properties";
    // The file is written next to the test classes; ALGORITHM_PROPERTIES names it only by its file
    // name.
    File file = new File(new File(SignatureTest.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI()), name);
    FileOutputStream out = new FileOutputStream(file);
    // Maps the standard names to the Internal classes, so getInstance on this provider returns
    // them.
    out.write(("Signature.SHA1withRSA=iaik.pkcs.pkcs11.provider.signatures.InternalSha1RsaSignature\n"
        + "Signature.DSA=iaik.pkcs.pkcs11.provider.signatures.InternalSha1DsaSignature\n").getBytes());
    out.close();
    Properties properties = TokenFixture.properties();
    properties.setProperty("ALGORITHM_PROPERTIES", name);
    IAIKPkcs11 internal = new IAIKPkcs11(properties);

    assertTrue(verify(Signature.getInstance("SHA1withRSA"), jdk(rsa_.getPublic(), "RSA"), MESSAGE, sign(
        Signature.getInstance("SHA1withRSA", internal), rsa_.getPrivate(), MESSAGE)));
    KeyPair dsa = dsa();
    assertTrue(verify(Signature.getInstance("SHA1withDSA"), jdk(dsa.getPublic(), "DSA"), MESSAGE, sign(
        Signature.getInstance("DSA", internal), dsa.getPrivate(), MESSAGE)));
  }

  /**
   * Job 6: the signature streams pass the data through and feed a signing and a verifying
   * signature.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void signatureStreamsFeedTheSignature()
    throws Exception
  {
    Signature signature = Signature.getInstance("SHA1withRSA", provider_);
    signature.initSign(rsa_.getPrivate());
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    SignatureOutputStream out = new SignatureOutputStream(sink, signature, true);
    // The first byte and the rest take the single-byte and the array write path.
    out.write(MESSAGE[0]);
    out.write(MESSAGE, 1, MESSAGE.length - 1);
    out.close();
    assertArrayEquals(MESSAGE, sink.toByteArray());
    // The stream has already fed the signature, so sign needs no update here.
    byte[] value = signature.sign();

    signature.initVerify(rsa_.getPublic());
    SignatureInputStream in = new SignatureInputStream(new ByteArrayInputStream(MESSAGE), signature,
        true);
    byte[] read = new byte[MESSAGE.length];
    read[0] = (byte) in.read();
    // The array read must return the rest, and the next read end of input.
    assertEquals(MESSAGE.length - 1, in.read(read, 1, MESSAGE.length - 1));
    assertEquals(-1, in.read());
    in.close();
    assertArrayEquals(MESSAGE, read);
    assertTrue(signature.verify(value));
  }

  /**
   * Job 7: a JDK private key goes to the delegate's signature of the same name.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void softwareKeyIsDelegated()
    throws Exception
  {
    PrivateKey key = jdkKeyPair("RSA", 1024).getPrivate();
    // A software key signs through the delegate; PKCS#1 v1.5 is deterministic, so both values must
    // match.
    assertArrayEquals(sign(Signature.getInstance("SHA1withRSA"), key, MESSAGE), sign(Signature
        .getInstance("SHA1withRSA", provider_), key, MESSAGE));
  }
}
