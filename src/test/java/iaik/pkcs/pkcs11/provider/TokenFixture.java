package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Properties;

/**
 * Builds providers on the SoftHSM2 test token that the build sets up (scripts/softhsm-token.sh).
 */
public final class TokenFixture
{

  /**
   * The path of the PKCS#11 module.
   */
  public static final String MODULE = System.getProperty("pkcs11.module");

  /**
   * The ID of the slot that holds the test token.
   */
  public static final String SLOT = System.getProperty("pkcs11.slot");

  /**
   * The user PIN of the test token.
   */
  public static final String USER_PIN = System.getProperty("pkcs11.userPin");

  /**
   * The label of the test token.
   */
  public static final String TOKEN_LABEL = System.getProperty("pkcs11.tokenLabel");

  /**
   * Not to be instantiated.
   */
  private TokenFixture()
  {
  }

  /**
   * Returns the properties that name the test token's module and slot, without a PIN.
   *
   * @return The provider properties.
   */
  public static Properties tokenProperties()
  {
    // MODULE and SLOT come from system properties; if either is unset, setProperty throws a
    // NullPointerException, because Properties rejects null values.
    Properties properties = new Properties();
    properties.setProperty("PKCS11_NATIVE_MODULE", MODULE);
    properties.setProperty("SLOT_ID", SLOT);
    return properties;
  }

  /**
   * Returns the properties that name the test token and its user PIN.
   *
   * @return The provider properties.
   */
  public static Properties properties()
  {
    // This builds on tokenProperties(), so both sets always name the same module and slot. A
    // missing pkcs11.userPin also ends in a NullPointerException here.
    Properties properties = tokenProperties();
    properties.setProperty("USER_PIN", USER_PIN);
    return properties;
  }

  /**
   * Creates a provider on the test token with the user PIN and adds it to the installed providers.
   *
   * @return The new provider.
   * @throws IAIKPkcs11Exception If the provider cannot be created.
   */
  public static IAIKPkcs11 provider()
    throws IAIKPkcs11Exception
  {
    return add(new IAIKPkcs11(properties()));
  }

  /**
   * Adds the provider to the installed providers.
   *
   * @param provider The provider.
   * @return The provider.
   */
  public static IAIKPkcs11 add(IAIKPkcs11 provider)
  {
    // The result of addProvider is ignored. If a provider of the same name is already installed,
    // this one is not added, but the caller still gets it and can use it directly.
    Security.addProvider(provider);
    return provider;
  }

  /**
   * Generates a key pair in a session of the provider's token.
   *
   * @param provider The provider.
   * @param algorithm The key pair generator name.
   * @param publicTemplate The public key template.
   * @param privateTemplate The private key template.
   * @return The key pair.
   * @throws Exception If generation fails.
   */
  public static KeyPair generateKeyPair(IAIKPkcs11 provider, String algorithm, PublicKey publicTemplate,
      PrivateKey privateTemplate)
    throws Exception
  {
    // Passing the provider object rather than its name picks this exact instance. That holds even
    // when addProvider skipped it or another provider has the same name.
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
    generator.initialize(new PKCS11KeyPairGenerationSpec(provider.getTokenManager(), publicTemplate,
        privateTemplate, false, true));
    return generator.generateKeyPair();
  }
}
