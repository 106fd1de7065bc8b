package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.ciphers.AesCipher;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * Tests installing the provider on the token; its software delegation is tested with the ciphers
 * (CipherTest) and signatures (SignatureTest).
 */
public class ProviderTest
{

  /**
   * The provider is installed and its info and instance numbers name it.
   */
  @Test
  public void installsProvider()
    throws Exception
  {
    IAIKPkcs11 provider = TokenFixture.provider();
    assertSame(provider, Security.getProvider(provider.getName()));

    String info = provider.getInfo();
    // SLOT is decimal and the info shows it in hex, e.g. "12" becomes "0xc".
    String slotHex = "0x" + Long.toHexString(Long.parseLong(TokenFixture.SLOT));
    // The module path is quoted, since characters such as '.' or '\' in it would act as regex
    // syntax.
    assertTrue(info, info.matches("IAIK JCE Provider for PKCS#11 operating with slot \".*" + slotHex
        + "\" of module \".+\" from PKCS#11 library \"" + java.util.regex.Pattern.quote(TokenFixture.MODULE) + "\""));

    int number = IAIKPkcs11.getProviderInstanceNumber(provider.getName());
    // The number equals the count, so this provider must be the latest instance created.
    assertEquals(IAIKPkcs11.getProviderInstanceCount(), number);
    assertSame(provider, IAIKPkcs11.getProviderInstance(number));
    // The bare base name has no instance number.
    assertEquals(-1, IAIKPkcs11.getProviderInstanceNumber(IAIKPkcs11.PROVIDER_BASE_NAME));
  }

  /**
   * With mechanism checking, the services the token lacks are hidden, from JCA look-ups too.
   */
  @Test
  public void hidesUnsupportedMechanisms()
    throws Exception
  {
    Properties properties = TokenFixture.properties();
    properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
    IAIKPkcs11 provider = TokenFixture.add(new IAIKPkcs11(properties));

    // RC2 and RC4 must be absent, AES present, on this token.
    assertNull(provider.getProperty("Cipher.RC2"));
    assertEquals(AesCipher.class.getName(), provider.getProperty("Cipher.AES"));
    try {
      Cipher.getInstance("RC4", provider);
      fail("RC4 is not on the token");
    } catch (NoSuchAlgorithmException expected) {
    }
    assertSame(provider, Cipher.getInstance("AES", provider).getProvider());
  }

  /**
   * A collected token manager gives its slot back to managers without a configured slot, and the
   * setters of a default provider leave the defaults of later providers alone.
   */
  @Test
  public void defaultInstance()
    throws Exception
  {
    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.properties());
    // An empty SLOT_ID leaves the managers without a configured slot.
    provider.getProperties().setProperty("SLOT_ID", "");
    // The second manager needs the free slot the first one held.
    for (int i = 0; i < 2; i++) {
      ReferenceQueue queue = new ReferenceQueue();
      // Only the phantom reference holds the manager, so it is collectable at once; each round
      // waits up to 100 tries of 100 ms and goes on even if it was never enqueued.
      PhantomReference manager = new PhantomReference(new TokenManager(provider), queue);
      for (int tries = 0; (queue.remove(100) == null) && (tries < 100); tries++) {
        System.gc();
      }
    }

    // Changes only this default provider; a new provider must still start with a pool size of 100.
    new IAIKPkcs11().setSessionPoolMaxSize(7);
    assertEquals(100, new IAIKPkcs11(TokenFixture.properties()).getSessionPoolMaxSize());
  }

  /**
   * insertProviderAtForJDK14 inserts the provider with all its services restored.
   */
  @Test
  public void insertsProviderForJDK14()
    throws Exception
  {
    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.properties());
    // The services before insertion, compared afterwards.
    Map services = new HashMap(provider);
    try {
      // Position 1 is the first place, index 0 of getProviders.
      IAIKPkcs11.insertProviderAtForJDK14(provider, 1);
      assertSame(provider, Security.getProviders()[0]);
      assertEquals(services, new HashMap(provider));
      assertNotNull(provider.getService("Cipher", "AES"));
    } finally {
      // Removed so later tests do not look up this provider first.
      Security.removeProvider(provider.getName());
    }
  }
}
