package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11RsaPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the token keystore: listing, storing, deleting, PIN change, login on demand and binding.
 */
public class KeyStoreTest
{

  /**
   * The user PIN of the test token.
   */
  static final char[] PIN = TokenFixture.USER_PIN.toCharArray();

  /**
   * The provider under test.
   */
  protected static IAIKPkcs11 provider_;

  /**
   * The software key pair of the CA.
   */
  protected static KeyPair ca_;

  /**
   * The software key pair of the end entity.
   */
  protected static KeyPair ee_;

  /**
   * Creates the provider and the software key pairs.
   *
   * @throws Exception If key generation fails.
   */
  @BeforeClass
  public static void setUp()
    throws Exception
  {
    provider_ = TokenFixture.provider();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    ca_ = generator.generateKeyPair();
    ee_ = generator.generateKeyPair();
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
   * Deletes the entries the test stored, reloading before each.
   *
   * @throws Exception If the keystore fails.
   */
  @After
  public void deleteEntries()
    throws Exception
  {
    TokenKeyStore store = provider_.getTokenManager().getKeyStore();
    int tries = 0;
    // The store is reloaded after each delete, since deleting a key entry can also remove the
    // aliases of its chain. Each round deletes only the first alias of a fresh listing.
    for (List left; !(left = aliases(store, "KeyStoreTest-")).isEmpty(); store.load(null, null)) {
      // The test fails after 99 rounds instead of looping forever when an entry will not go away.
      assertTrue("not deleted: " + left, ++tries < 100);
      store.deleteEntry((String) left.get(0));
    }
  }

  /**
   * Returns a new unique alias; all such entries are deleted after the test.
   *
   * @param name The name part.
   * @return The alias.
   */
  protected static String alias(String name)
  {
    // The prefix must match the one deleteEntries and deletesEntries filter on. nanoTime keeps
    // aliases from clashing between tests.
    return "KeyStoreTest-" + name + "-" + System.nanoTime();
  }

  /**
   * Makes a certificate signed by the CA key; a CA certificate if subject and issuer are equal.
   *
   * @param subject The subject CN.
   * @param issuer The issuer CN.
   * @param key The subject's public key.
   * @return The certificate.
   * @throws Exception If the certificate cannot be made.
   */
  protected static Certificate certificate(String subject, String issuer, PublicKey key)
    throws Exception
  {
    long now = System.currentTimeMillis();
    // Validity starts a minute back so the certificate is valid at once. The nanoTime serial makes
    // certificates made in a row differ.
    X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=" + issuer),
        BigInteger.valueOf(System.nanoTime()), new Date(now - 60000), new Date(now + 3600000),
        new X500Name("CN=" + subject), SubjectPublicKeyInfo.getInstance(key.getEncoded()));
    if (subject.equals(issuer)) {
      // Only a self-issued certificate gets the critical basic-constraints extension marking it a
      // CA.
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    }
    return new JcaX509CertificateConverter().getCertificate(builder.build(
        new JcaContentSignerBuilder("SHA256withRSA").build(ca_.getPrivate())));
  }

  /**
   * Makes an end-entity certificate for the key and its CA certificate.
   *
   * @param name The subject CN.
   * @param key The end entity's public key.
   * @return The chain, end entity first.
   * @throws Exception If a certificate cannot be made.
   */
  protected static Certificate[] chain(String name, PublicKey key)
    throws Exception
  {
    // Both certificates are signed by the ca_ key. The end-entity issuer name equals the CA
    // subject, which links the chain.
    return new Certificate[] { certificate(name, name + " CA", key),
        certificate(name + " CA", name + " CA", ca_.getPublic()) };
  }

  /**
   * Generates a 1024-bit RSA key pair on the token.
   *
   * @param publicTemplate The public key template.
   * @param privateTemplate The private key template.
   * @return The key pair.
   * @throws Exception If generation fails.
   */
  protected static KeyPair generate(RSAPublicKey publicTemplate, RSAPrivateKey privateTemplate)
    throws Exception
  {
    publicTemplate.getModulusBits().setLongValue(new Long(1024));
    // The exponent bytes 1, 0, 1 read big-endian give 65537.
    publicTemplate.getPublicExponent().setByteArrayValue(new byte[] { 1, 0, 1 });
    return TokenFixture.generateKeyPair(provider_, "RSA", publicTemplate, privateTemplate);
  }

  /**
   * Returns the aliases of the keystore that start with the prefix.
   *
   * @param store The keystore.
   * @param prefix The prefix.
   * @return The aliases.
   * @throws Exception If the keystore fails.
   */
  protected static List aliases(KeyStore store, String prefix)
    throws Exception
  {
    List result = new ArrayList();
    for (Iterator it = Collections.list(store.aliases()).iterator(); it.hasNext();) {
      String alias = (String) it.next();
      if (alias.startsWith(prefix)) {
        result.add(alias);
      }
    }
    return result;
  }

  /**
   * Job 1: a keystore loaded with the PIN and the token manager's keystore list the token's
   * entries.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void loadsAndLists()
    throws Exception
  {
    String key = alias("list-key");
    String cert = alias("list-cert");
    TokenKeyStore writer = provider_.getTokenManager().getKeyStore();
    writer.setKeyEntry(key, ee_.getPrivate(), null, chain(key, ee_.getPublic()));
    writer.setCertificateEntry(cert, certificate(cert, cert, ca_.getPublic()));

    // A separate keystore instance, loaded with the PIN, must see entries written through the
    // token manager's keystore.
    KeyStore loaded = KeyStore.getInstance("PKCS11KeyStore", provider_);
    loaded.load(null, PIN);
    KeyStore[] stores = { loaded, provider_.getTokenManager().getKeyStore() };
    for (int i = 0; i < stores.length; i++) {
      List all = aliases(stores[i], "");
      assertTrue(all.contains(key) && all.contains(cert));
      // size counts every alias, and the empty prefix lists them all.
      assertEquals(all.size(), stores[i].size());
      assertTrue(stores[i].containsAlias(key));
      assertTrue(stores[i].isKeyEntry(key) && !stores[i].isCertificateEntry(key));
      assertTrue(stores[i].isCertificateEntry(cert) && !stores[i].isKeyEntry(cert));
    }
  }

  /**
   * Job 2: a software RSA key with a two-certificate chain comes back as a token key with its
   * chain; storing it again right after a load replaces the entry.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void storesSoftwareKey()
    throws Exception
  {
    String alias = alias("soft");
    TokenKeyStore store = provider_.getTokenManager().getKeyStore();
    store.setKeyEntry(alias, ee_.getPrivate(), null, chain(alias, ee_.getPublic()));
    // The replacement must work after this load. The second chain has new serials.
    store.load(null, PIN);
    Certificate[] chain = chain(alias, ee_.getPublic());
    store.setKeyEntry(alias, ee_.getPrivate(), null, chain);
    store.load(null, PIN);
    // the old entry is gone: only the key entry and its CA certificate, listed as trusted, are left
    assertEquals(2, aliases(store, alias).size());
    java.security.Key key = store.getKey(alias, null);
    assertTrue(key instanceof IAIKPKCS11RsaPrivateKey);
    assertEquals(((RSAKey) ee_.getPrivate()).getModulus(), ((RSAKey) key).getModulus());
    assertArrayEquals(chain, store.getCertificateChain(alias));
    // The end-entity certificate maps back to the key alias, not to a separate certificate alias.
    assertEquals(alias, store.getCertificateAlias(chain[0]));
  }

  /**
   * Job 3: a key pair generated on the token is stored under a new alias.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void storesTokenKey()
    throws Exception
  {
    // Templates without the token flag give a session key pair.
    KeyPair pair = generate(new RSAPublicKey(), new RSAPrivateKey());
    String alias = alias("token");
    TokenKeyStore store = provider_.getTokenManager().getKeyStore();
    store.setKeyEntry(alias, pair.getPrivate(), null, chain(alias, pair.getPublic()));
    store.load(null, null);
    assertEquals(((RSAKey) pair.getPublic()).getModulus(), ((RSAKey) store.getKey(alias, null))
        .getModulus());
  }

  /**
   * A token key stored again under its own label gets an ID, shared with its public key, and the
   * tables still load afterwards.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void restoresTokenKeyInPlace()
    throws Exception
  {
    String alias = alias("in-place");
    RSAPublicKey publicTemplate = new RSAPublicKey();
    // Both objects go on the token. The private key's label is the alias, and the public key's
    // label gives it an alias of its own.
    publicTemplate.getToken().setBooleanValue(Boolean.TRUE);
    publicTemplate.getLabel().setCharArrayValue((alias + "-public").toCharArray());
    RSAPrivateKey privateTemplate = new RSAPrivateKey();
    privateTemplate.getToken().setBooleanValue(Boolean.TRUE);
    privateTemplate.getLabel().setCharArrayValue(alias.toCharArray());
    KeyPair pair = generate(publicTemplate, privateTemplate);
    TokenKeyStore store = provider_.getTokenManager().getKeyStore();
    // The key given is the token key already listed under this alias, so it is stored again in
    // place.
    store.setKeyEntry(alias, store.getKey(alias, null), null, chain(alias, pair.getPublic()));
    store.load(null, null);
    assertTrue(store.isKeyEntry(alias));
    assertArrayEquals(((IAIKPKCS11Key) store.getKey(alias, null)).getKeyObject().getId()
        .getByteArrayValue(), ((IAIKPKCS11Key) store.getKey(alias + "-public", null)).getKeyObject()
        .getId().getByteArrayValue());
  }

  /**
   * Job 4: a trusted certificate is stored, and storing another under its alias after a load
   * replaces it.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void storesTrustedCertificate()
    throws Exception
  {
    String alias = alias("trusted");
    Certificate cert = certificate(alias, alias, ca_.getPublic());
    TokenKeyStore store = provider_.getTokenManager().getKeyStore();
    store.setCertificateEntry(alias, cert);
    // A keystore got fresh from the token manager sees the entry before any load.
    assertEquals(cert, provider_.getTokenManager().getKeyStore().getCertificate(alias));
    store.load(null, null);

    // The subject is the same but the public key differs, so the two certificates differ.
    Certificate other = certificate(alias, alias, ee_.getPublic());
    store.setCertificateEntry(alias, other);
    store.load(null, null);
    assertEquals(other, store.getCertificate(alias));
    // Replacing the certificate must not add a second alias.
    assertEquals(1, aliases(store, alias).size());
  }

  /**
   * Job 5: deleting right after a load removes a key entry with its chain and a trusted entry;
   * an unknown alias fails.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void deletesEntries()
    throws Exception
  {
    String key = alias("delete-key");
    String cert = alias("delete-cert");
    TokenKeyStore store = provider_.getTokenManager().getKeyStore();
    store.setKeyEntry(key, ee_.getPrivate(), null, chain(key, ee_.getPublic()));
    store.setCertificateEntry(cert, certificate(cert, cert, ca_.getPublic()));
    store.load(null, null);
    store.deleteEntry(key);
    store.deleteEntry(cert);
    store.load(null, null);
    assertEquals(0, aliases(store, "KeyStoreTest-delete-").size());
    try {
      // The alias is gone, so deleting it again must throw KeyStoreException.
      store.deleteEntry(key);
      fail("deleted an unknown alias");
    } catch (KeyStoreException ex) {
      // expected
    }
  }

  /**
   * Job 6: two stores in a row change the PIN, and the last PIN logs in.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void changesPin()
    throws Exception
  {
    char[][] pins = { (TokenFixture.USER_PIN + "7").toCharArray(),
        (TokenFixture.USER_PIN + "6").toCharArray() };
    TokenManager tokenManager = provider_.getTokenManager();
    KeyStore store = KeyStore.getInstance("PKCS11KeyStore", provider_);
    try {
      store.load(null, PIN);
      // Each store with a password sets it as the new user PIN, so after both stores pins[0] is
      // current.
      store.store(null, pins[1]);
      store.store(null, pins[0]);
      Session session = tokenManager.getSession(true);
      // Logging out first makes the login below test the new PIN.
      tokenManager.logout(session);
      assertTrue(tokenManager.loginUser(session, pins[0]));
    } finally {
      // This restores the original PIN. pins[0] is tried first as the expected current PIN, and
      // pins[1] covers a failed second store. If neither is current, the first store failed and
      // the PIN is unchanged.
      for (int i = 0; i < pins.length; i++) {
        try {
          tokenManager.setUserPIN(tokenManager.getSession(true), pins[i], PIN);
          break;
        } catch (IAIKPkcs11AuthenticationException ex) {
          // not the current PIN
        }
      }
    }
  }

  /**
   * Job 7: with login on demand, listing needs no login, getting a private key logs in, and
   * logout logs out.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void logsInOnDemand()
    throws Exception
  {
    String alias = alias("demand");
    Properties properties = TokenFixture.properties();
    properties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "true");
    // A separate provider carries the on-demand property, so provider_ is not affected. The
    // finally block removes it.
    IAIKPkcs11 provider = TokenFixture.add(new IAIKPkcs11(properties));
    try {
      TokenKeyStore store = provider.getTokenManager().getKeyStore();
      store.setKeyEntry(alias, ee_.getPrivate(), null, chain(alias, ee_.getPublic()));
      store.logout();
      store = provider.getTokenManager().getKeyStore();
      // Before login the private key is not seen, so the alias shows only as a certificate entry.
      // The getKey below logs in, and then the alias is a key entry.
      assertTrue(store.isCertificateEntry(alias));
      assertTrue(store.getKey(alias, null) instanceof IAIKPKCS11RsaPrivateKey);
      assertTrue(store.isKeyEntry(alias));
      store.logout();
      // A session got after logout must not be in the user state.
      assertFalse(LoginTest.isUser(provider.getTokenManager().getSession(false)));
    } finally {
      Security.removeProvider(provider.getName());
    }
  }

  /**
   * After logout, a private key got again from the same keystore, with no new load, logs in and
   * signs.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void getsLiveKeyAfterLogout()
    throws Exception
  {
    String alias = alias("logout");
    TokenKeyStore store = provider_.getTokenManager().getKeyStore();
    store.setKeyEntry(alias, ee_.getPrivate(), null, chain(alias, ee_.getPublic()));
    store.load(null, PIN);
    assertTrue(store.getKey(alias, null) instanceof IAIKPKCS11RsaPrivateKey);
    store.logout();
    // The key is got again from the same store after logout, with no load. Signing with it needs a
    // fresh login, and the JDK verifies the signature with the software public key.
    byte[] signature = SignatureTest.sign(Signature.getInstance("SHA1withRSA", provider_),
        (PrivateKey) store.getKey(alias, null), SignatureTest.MESSAGE);
    assertTrue(SignatureTest.verify(Signature.getInstance("SHA1withRSA", "SunRsaSign"),
        ee_.getPublic(), SignatureTest.MESSAGE, signature));
  }

  /**
   * Job 8: store writes the provider name, and loading it binds another keystore to that
   * provider.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void bindsToProvider()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // store writes only the provider name, in UTF-8.
    provider_.getTokenManager().getKeyStore().store(out, PIN);
    assertEquals(provider_.getName(), out.toString("UTF-8"));
    // This provider is never added. Loading the stored name binds its keystore to the token
    // manager of provider_.
    TokenKeyStore store = new IAIKPkcs11(TokenFixture.properties()).getTokenManager().getKeyStore();
    store.load(new ByteArrayInputStream(out.toByteArray()), PIN);
    assertSame(provider_.getTokenManager(), store.getTokenManager());
  }
}
