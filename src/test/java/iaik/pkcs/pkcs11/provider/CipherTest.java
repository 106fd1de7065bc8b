package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerationSpec;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the provider's block ciphers, RSA cipher, key wrapping and software delegation.
 */
public class CipherTest
{

  /**
   * Plain text of two AES blocks.
   */
  protected static final byte[] DATA = "thirty-two bytes of plain text!!".getBytes();

  /**
   * The provider under test.
   */
  protected static IAIKPkcs11 provider_;

  /**
   * The token manager of the provider.
   */
  protected static TokenManager tokenManager_;

  /**
   * Creates the provider.
   */
  @BeforeClass
  public static void setUp()
  {
    // Shared by all tests of this class; removed again in tearDown.
    provider_ = TokenFixture.provider();
    tokenManager_ = provider_.getTokenManager();
  }

  /**
   * Removes the provider.
   */
  @AfterClass
  public static void tearDown()
  {
    // Removed by name, so later test classes do not find this provider installed.
    Security.removeProvider(provider_.getName());
  }

  /**
   * Generates an extractable secret session key on the token.
   *
   * @param algorithm The key generator name.
   * @param template The key template.
   * @return The key.
   * @throws Exception If generation fails.
   */
  protected static javax.crypto.SecretKey generate(String algorithm, SecretKey template)
    throws Exception
  {
    // Extractable, so getEncoded() returns the key value for the comparisons with SunJCE.
    template.getExtractable().setBooleanValue(Boolean.TRUE);
    KeyGenerator generator = KeyGenerator.getInstance(algorithm, provider_);
    generator.init(new PKCS11KeyGenerationSpec(tokenManager_, template, false, true));
    return generator.generateKey();
  }

  /**
   * Generates a 1024 bit RSA key pair on the token.
   *
   * @return The key pair.
   * @throws Exception If generation fails.
   */
  protected static KeyPair rsaKeyPair()
    throws Exception
  {
    RSAPublicKey template = new RSAPublicKey();
    template.getModulusBits().setLongValue(new Long(1024));
    // The big-endian bytes 0x010001, which is 65537.
    template.getPublicExponent().setByteArrayValue(new byte[] { 1, 0, 1 });
    return TokenFixture.generateKeyPair(provider_, "RSA", template, new RSAPrivateKey());
  }

  /**
   * Initialises a cipher and runs it over the data in one call.
   *
   * @param cipher The cipher.
   * @param mode The operation mode.
   * @param key The key.
   * @param params The parameters, or null.
   * @param data The input.
   * @return The output.
   * @throws Exception If the cipher fails.
   */
  protected static byte[] run(Cipher cipher, int mode, Key key, AlgorithmParameterSpec params,
      byte[] data)
    throws Exception
  {
    cipher.init(mode, key, params);
    return cipher.doFinal(data);
  }

  /**
   * Returns 128 bytes below any 1024 bit modulus, as input of raw RSA.
   *
   * @return The bytes.
   */
  protected static byte[] rawBlock()
  {
    // 128 bytes is the length of a 1024-bit modulus. Raw RSA needs input of exactly that length.
    byte[] block = new byte[128];
    // The data goes in the last 32 bytes, at offset 96 = 128 - 32. The 96 leading zero bytes keep
    // the value below the modulus.
    System.arraycopy(DATA, 0, block, 96, DATA.length);
    return block;
  }

  /**
   * Job 1: AES, DES and DESede on the token in ECB and CBC, with and without padding.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void blockCiphersRunOnTheToken()
    throws Exception
  {
    AESSecretKey aes = new AESSecretKey();
    // 16 bytes gives AES-128. DES and DESede keys have a fixed length, so their templates set
    // none.
    aes.getValueLen().setLongValue(new Long(16));
    Object[][] cases = { { "AES", aes }, { "DES", new DESSecretKey() },
        { "DESede", new DES3SecretKey() } };
    String[] modes = { "ECB/NoPadding", "CBC/NoPadding", "CBC/PKCS5Padding" };
    for (int i = 0; i < cases.length; i++) {
      String algorithm = (String) cases[i][0];
      javax.crypto.SecretKey generated = generate(algorithm, (SecretKey) cases[i][1]);
      // A software key value, imported onto the token below, so the token's output can be compared
      // with SunJCE's for the same key.
      SecretKeySpec value = new SecretKeySpec(KeyGenerator.getInstance(algorithm).generateKey()
          .getEncoded(), algorithm);
      javax.crypto.SecretKey imported = SecretKeyFactory.getInstance(algorithm, provider_)
          .generateSecret(new PKCS11KeySpec(value, tokenManager_, new SecretKey(), false, true));
      for (int j = 0; j < modes.length; j++) {
        String name = algorithm + "/" + modes[j];
        Cipher cipher = Cipher.getInstance(name, provider_);
        // ECB (j == 0) takes no IV. Otherwise the IV is one block of DATA from offset 3: 16 bytes
        // for AES, 8 for DES.
        IvParameterSpec iv = (j == 0) ? null : new IvParameterSpec(DATA, 3, cipher.getBlockSize());
        byte[] encrypted = run(cipher, Cipher.ENCRYPT_MODE, generated, iv, DATA);
        assertArrayEquals(name, DATA, run(cipher, Cipher.DECRYPT_MODE, generated, iv, encrypted));

        byte[] expected = run(Cipher.getInstance(name, "SunJCE"), Cipher.ENCRYPT_MODE, value, iv,
            DATA);
        // The cipher stays initialised with the imported key and IV; each doFinal below restarts
        // from that state.
        assertArrayEquals(name, expected, run(cipher, Cipher.ENCRYPT_MODE, imported, iv, DATA));
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        // Splits the input mid-block: 5 + 27 = 32 bytes.
        parts.write(cipher.update(DATA, 0, 5));
        parts.write(cipher.doFinal(DATA, 5, 27));
        assertArrayEquals(name, expected, parts.toByteArray());
        parts.reset();
        parts.write(cipher.update(DATA));
        parts.write(cipher.doFinal());
        assertArrayEquals(name, expected, parts.toByteArray());
        parts.reset();
        parts.write(cipher.update(DATA));
        // 64 bytes has room for 32 bytes of data plus a padding block.
        byte[] out = new byte[64];
        parts.write(out, 0, cipher.doFinal(out, 0));
        assertArrayEquals(name, expected, parts.toByteArray());
        if (iv != null) {
          assertArrayEquals(name, iv.getIV(), cipher.getIV());
        }
      }
    }

    javax.crypto.SecretKey key = generate("AES", aes);
    Cipher aesCbc = Cipher.getInstance("AES/CBC/PKCS5Padding", provider_);
    aesCbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
    // 15 bytes stay pending on the token, as they make no whole block
    aesCbc.update(DATA, 0, 15);
    try {
      // 15 + 17 = 32 bytes plus one padding block gives 48 bytes of output, which does not fit
      // into 16 bytes.
      aesCbc.doFinal(DATA, 15, 17, new byte[16], 0);
      fail("short buffer");
    } catch (ShortBufferException expected) {
      // the output is kept for the call repeated below with a larger buffer
    }
    // getOutputSize counts the 15 pending bytes too, so this is 48 bytes.
    byte[] encrypted = new byte[aesCbc.getOutputSize(17)];
    int length = aesCbc.doFinal(DATA, 15, 17, encrypted, 0);
    aesCbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
    assertArrayEquals(DATA, aesCbc.doFinal(encrypted, 0, length));
    try {
      // Without parameters, CBC init must fail with InvalidKeyException.
      aesCbc.init(Cipher.ENCRYPT_MODE, key);
      fail("CBC without IV");
    } catch (InvalidKeyException expected) {
    }
    try {
      // A null spec must fail with InvalidAlgorithmParameterException.
      aesCbc.init(Cipher.ENCRYPT_MODE, key, (AlgorithmParameterSpec) null);
      fail("CBC without IV");
    } catch (InvalidAlgorithmParameterException expected) {
    }
    try {
      aesCbc.init(Cipher.ENCRYPT_MODE, generate("DESede", new DES3SecretKey()),
          new IvParameterSpec(new byte[16]));
      fail("DESede key for AES");
    } catch (InvalidKeyException expected) {
    }
    // An IV passed as AlgorithmParameters must be accepted as well.
    AlgorithmParameters zeroIv = AlgorithmParameters.getInstance("AES");
    zeroIv.init(new IvParameterSpec(new byte[16]));
    aesCbc.init(Cipher.ENCRYPT_MODE, key, zeroIv);
    aesCbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(DATA, 0, 16));
    // the parameters of the init before are not this init's
    assertNull(aesCbc.getParameters());
    Cipher aesEcb = Cipher.getInstance("AES/ECB/NoPadding", provider_);
    aesEcb.init(Cipher.ENCRYPT_MODE, key, (AlgorithmParameters) null);
    // Checked against SunJCE using the key's extracted value.
    assertArrayEquals(run(Cipher.getInstance("AES/ECB/NoPadding", "SunJCE"), Cipher.ENCRYPT_MODE,
        new SecretKeySpec(key.getEncoded(), "AES"), null, DATA), aesEcb.doFinal(DATA));
  }

  /**
   * A cipher whose token operation is left running, or fails, can be used again.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void cipherIsReusableAfterAbortedOperations()
    throws Exception
  {
    AESSecretKey template = new AESSecretKey();
    template.getValueLen().setLongValue(new Long(16));
    javax.crypto.SecretKey key = generate("AES", template);
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider_);
    byte[] encrypted = run(cipher, Cipher.ENCRYPT_MODE, key, null, DATA);

    cipher.init(Cipher.ENCRYPT_MODE, key);
    // Leaves an encryption running on the token; the next init must discard it.
    cipher.update(DATA, 0, 16);
    assertArrayEquals(DATA, run(cipher, Cipher.DECRYPT_MODE, key, null, encrypted));
    try {
      // 15 bytes make no whole block under NoPadding, so this doFinal fails.
      cipher.doFinal(DATA, 0, 15);
      fail("no whole block");
    } catch (Exception expected) {
    }
    // After the failure, the cipher is still set up to decrypt with the same key.
    assertArrayEquals(DATA, cipher.doFinal(encrypted));
  }

  /**
   * Job 2: RSA with a token key pair, with PKCS#1, raw and OAEP padding, and encryption with the
   * private key as the JDK's public key decrypts it.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void rsaRunsOnTheToken()
    throws Exception
  {
    KeyPair keyPair = rsaKeyPair();
    String[] paddings = { "PKCS1Padding", "NoPadding", "OAEPPadding" };
    for (int i = 0; i < paddings.length; i++) {
      Cipher cipher = Cipher.getInstance("RSA/ECB/" + paddings[i], provider_);
      // Raw RSA gets a full modulus-length block; the padded modes get the 32 data bytes.
      byte[] data = (i == 1) ? rawBlock() : DATA;
      byte[] encrypted = run(cipher, Cipher.ENCRYPT_MODE, keyPair.getPublic(), null, data);
      // The ciphertext is always 128 bytes, the modulus length.
      assertEquals(128, encrypted.length);
      assertArrayEquals(paddings[i], data, run(cipher, Cipher.DECRYPT_MODE, keyPair.getPrivate(),
          null, encrypted));
    }

    Cipher empty = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider_);
    empty.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
    // empty.doFinal() runs before run() re-initialises for decryption. Empty input must decrypt
    // back to zero bytes.
    assertEquals(0, run(empty, Cipher.DECRYPT_MODE, keyPair.getPrivate(), null, empty.doFinal()).length);

    java.security.interfaces.RSAPublicKey tokenPublic =
        (java.security.interfaces.RSAPublicKey) keyPair.getPublic();
    // A JDK key built from the modulus and exponent, so SunJCE can decrypt without the token.
    PublicKey jdkPublic = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
        tokenPublic.getModulus(), tokenPublic.getPublicExponent()));
    // Only PKCS#1 and raw padding; OAEP is left out.
    for (int i = 0; i < 2; i++) {
      String name = "RSA/ECB/" + paddings[i];
      byte[] data = (i == 1) ? rawBlock() : DATA;
      byte[] signed = run(Cipher.getInstance(name, provider_), Cipher.ENCRYPT_MODE,
          keyPair.getPrivate(), null, data);
      assertArrayEquals(name, data, run(Cipher.getInstance(name, "SunJCE"), Cipher.DECRYPT_MODE,
          jdkPublic, null, signed));
    }
  }

  /**
   * Job 3: a token AES key wrapped with an RSA public key unwraps with the private key to a key
   * that encrypts alike.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void wrapsAndUnwrapsKeys()
    throws Exception
  {
    AESSecretKey template = new AESSecretKey();
    template.getValueLen().setLongValue(new Long(16));
    javax.crypto.SecretKey key = generate("AES", template);
    KeyPair rsa = rsaKeyPair();
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider_);
    cipher.init(Cipher.WRAP_MODE, rsa.getPublic());
    byte[] wrapped = cipher.wrap(key);
    cipher.init(Cipher.UNWRAP_MODE, rsa.getPrivate());
    // The same wrapping cipher unwraps as an AES secret key.
    Key unwrapped = cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", provider_);
    // Equal ciphertexts show that the unwrapped key has the same value as the original.
    assertArrayEquals(run(ecb, Cipher.ENCRYPT_MODE, key, null, DATA), run(ecb, Cipher.ENCRYPT_MODE,
        unwrapped, null, DATA));
  }

  /**
   * Job 4: software keys go to the delegate provider, unless delegation is disabled.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void delegatesSoftwareKeys()
    throws Exception
  {
    // A SecretKeySpec is not a token key, so the provider hands it to the delegate provider.
    SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    String name = "AES/CBC/PKCS5Padding";
    assertArrayEquals(run(Cipher.getInstance(name, "SunJCE"), Cipher.ENCRYPT_MODE, aes, iv, DATA),
        run(Cipher.getInstance(name, provider_), Cipher.ENCRYPT_MODE, aes, iv, DATA));
    // Software RSA keys made by the JDK, likewise delegated.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair rsa = generator.generateKeyPair();
    name = "RSA/ECB/PKCS1Padding";
    byte[] encrypted = run(Cipher.getInstance(name, provider_), Cipher.ENCRYPT_MODE,
        rsa.getPublic(), null, DATA);
    assertArrayEquals(DATA, run(Cipher.getInstance(name, "SunJCE"), Cipher.DECRYPT_MODE,
        rsa.getPrivate(), null, encrypted));

    // A static switch. It is restored in finally so that other tests still delegate.
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    try {
      Cipher.getInstance("AES/ECB/NoPadding", provider_).init(Cipher.ENCRYPT_MODE, aes);
      fail("software key without delegation");
    } catch (InvalidKeyException expected) {
    } finally {
      IAIKPkcs11.setEnableSoftwareDelegation(true);
    }
  }
}
