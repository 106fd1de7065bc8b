package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.random.PKCS11Random;
import iaik.pkcs.pkcs11.provider.random.PKCS11RandomNoSetSeedSpi;
import iaik.pkcs.pkcs11.provider.random.PKCS11RandomSpi;
import iaik.pkcs.pkcs11.provider.random.PKCS11SeededRandomSpi;

import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the provider's message digests, MACs and secure random generators on the token.
 */
public class DigestMacRandomTest
{

  /**
   * The data that is digested and MACed.
   */
  protected static final byte[] DATA = "The data digested and MACed by this test".getBytes();

  /**
   * The provider on the test token.
   */
  protected static IAIKPkcs11 provider_;

  /**
   * Installs the provider.
   */
  @BeforeClass
  public static void setUp()
  {
    provider_ = TokenFixture.provider();
  }

  /**
   * Puts a generic secret key with the given value on the token as a session object.
   *
   * @param value The key value.
   * @return The token key.
   * @throws Exception If the key cannot be made.
   */
  protected static Key tokenKey(byte[] value)
    throws Exception
  {
    return SecretKeyFactory.getInstance("Generic", provider_).generateSecret(new PKCS11KeySpec(
        new SecretKeySpec(value, "Generic"), provider_.getTokenManager(), null, false, true));
  }

  /**
   * SHA, SHA-1 and MD5 on the token equal the JDK's, in one call and in parts, again and again,
   * with reset first and in the middle.
   *
   * @throws Exception If a digest fails.
   */
  @Test
  public void digestsOnToken()
    throws Exception
  {
    // The first name is asked of the provider and the second of SUN as reference. "SHA" is an
    // alias of SHA-1.
    String[][] names = { { "SHA", "SHA-1" }, { "SHA-1", "SHA-1" }, { "MD5", "MD5" } };
    for (int i = 0; i < names.length; i++) {
      MessageDigest jdk = MessageDigest.getInstance(names[i][1], "SUN");
      byte[] expected = jdk.digest(DATA);
      MessageDigest digest = MessageDigest.getInstance(names[i][0], provider_);
      // A reset on a fresh digest must be harmless.
      digest.reset();
      assertArrayEquals(expected, digest.digest(DATA));
      // The three updates split the data at odd places and use both the array and the single-byte
      // overload.
      digest.update(DATA, 0, 3);
      digest.update(DATA[3]);
      digest.update(DATA, 4, DATA.length - 4);
      assertArrayEquals(expected, digest.digest());
      // After digest() both objects are reset, so this compares the digests of empty input.
      assertArrayEquals(jdk.digest(), digest.digest());
      digest.update(DATA);
      digest.reset();
      assertArrayEquals(expected, digest.digest(DATA));
    }
  }

  /**
   * MD2 and RipeMd160, which the token lacks, come from the delegate.
   *
   * @throws Exception If a digest fails.
   */
  @Test
  public void digestsFromDelegate()
    throws Exception
  {
    MessageDigest md2 = MessageDigest.getInstance("MD2", provider_);
    md2.reset();
    assertArrayEquals(MessageDigest.getInstance("MD2", "SUN").digest(DATA), md2.digest(DATA));
    assertArrayEquals(MessageDigest.getInstance("RIPEMD160", new BouncyCastleProvider()).digest(DATA),
        MessageDigest.getInstance("RipeMd160", provider_).digest(DATA));
  }

  /**
   * HmacSHA1 and HmacMD5 with token keys equal the JDK's: twice on one object, after a reset in the
   * middle, from a reused buffer, and after init with another key, also amid an operation.
   *
   * @throws Exception If a MAC fails.
   */
  @Test
  public void hmacWithTokenKey()
    throws Exception
  {
    String[] names = { "HmacSHA1", "HmacMD5" };
    byte[] value1 = "the first key, twenty bytes or more".getBytes();
    byte[] value2 = "the second key, of another length".getBytes();
    for (int i = 0; i < names.length; i++) {
      Mac jdk = Mac.getInstance(names[i], "SunJCE");
      jdk.init(new SecretKeySpec(value1, names[i]));
      Mac mac = Mac.getInstance(names[i], provider_);
      mac.init(tokenKey(value1));
      assertEquals(jdk.getMacLength(), mac.getMacLength());
      assertArrayEquals(jdk.doFinal(DATA), mac.doFinal(DATA));
      // The reset must drop the pending DATA. doFinal already reset both objects after the last
      // compare.
      mac.update(DATA);
      mac.reset();
      assertArrayEquals(jdk.doFinal(DATA), mac.doFinal(DATA));

      // The token MAC must take the bytes at update time. The buffer is overwritten after the
      // first update, and the JDK side is fed DATA followed by the overwritten bytes.
      byte[] buffer = DATA.clone();
      mac.update(buffer);
      Arrays.fill(buffer, (byte) 7);
      mac.update(buffer);
      jdk.update(DATA);
      assertArrayEquals(jdk.doFinal(buffer), mac.doFinal());

      // The new init must drop the pending DATA, or the result would not match the JDK's.
      mac.update(DATA);
      mac.init(tokenKey(value2));
      jdk.init(new SecretKeySpec(value2, names[i]));
      assertArrayEquals(jdk.doFinal(DATA), mac.doFinal(DATA));
    }
  }

  /**
   * A Mac given a software key uses the delegate, and the same object takes a token key again.
   *
   * @throws Exception If a MAC fails.
   */
  @Test
  public void macWithSoftwareKey()
    throws Exception
  {
    byte[] value = "a software key of twenty bytes or more".getBytes();
    SecretKeySpec key = new SecretKeySpec(value, "HmacSHA1");
    Mac jdk = Mac.getInstance("HmacSHA1", "SunJCE");
    jdk.init(key);
    byte[] expected = jdk.doFinal(DATA);
    Mac mac = Mac.getInstance("HmacSHA1", provider_);
    mac.init(tokenKey(value));
    mac.update(DATA);
    // A software key switches to the delegate while a token operation is pending.
    mac.init(key);
    assertArrayEquals(expected, mac.doFinal(DATA));
    mac.init(tokenKey(value));
    assertArrayEquals(expected, mac.doFinal(DATA));
  }

  /**
   * Each random SPI, by name and wrapped in PKCS11Random, gives fresh bytes and takes a seed;
   * PKCS11Random uses the SPI it is given.
   *
   * @throws Exception If a generator fails.
   */
  @Test
  public void secureRandom()
    throws Exception
  {
    TokenManager manager = provider_.getTokenManager();
    SecureRandomSpi[] spis = { new PKCS11RandomSpi(manager), new PKCS11SeededRandomSpi(manager),
        new PKCS11RandomNoSetSeedSpi(manager) };
    String[] names = { "PKCS11", "PKCS11Seeded", "PKCS11NoSetSeed" };
    // Entries 0 to 2 come by name, and entries 3 to 5 wrap the SPIs directly.
    SecureRandom[] randoms = new SecureRandom[6];
    for (int i = 0; i < 3; i++) {
      randoms[i] = SecureRandom.getInstance(names[i], provider_);
      randoms[i + 3] = new PKCS11Random(spis[i], provider_);
      // Equal strings show that the PKCS11Random wraps the very SPI it was given.
      assertEquals(spis[i].toString(), randoms[i + 3].toString());
    }
    for (int i = 0; i < randoms.length; i++) {
      // Every generator, including the no-set-seed one, must accept setSeed without throwing.
      randoms[i].setSeed(DATA);
      byte[] first = new byte[33];
      byte[] second = new byte[33];
      randoms[i].nextBytes(first);
      randoms[i].nextBytes(second);
      // Seeding with DATA must not make two draws repeat. Two equal 33-byte draws from a working
      // generator are all but impossible.
      assertFalse(Arrays.equals(first, second));
      assertEquals(33, randoms[i].generateSeed(33).length);
    }
  }
}
