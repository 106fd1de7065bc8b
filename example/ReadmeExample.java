import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Properties;

/**
 * The README example: signs a line of text with an RSA key pair made on the token and verifies the
 * signature with the JDK. Arguments: PKCS#11 module path, slot ID, user PIN.
 */
public class ReadmeExample {

  /**
   * Runs the example.
   */
  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("PKCS11_NATIVE_MODULE", args[0]);
    properties.setProperty("SLOT_ID", args[1]);
    properties.setProperty("USER_PIN", args[2]);
    // The provider reads the module path, slot ID and PIN from these properties.
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    Security.addProvider(provider);

    RSAPublicKey publicTemplate = new RSAPublicKey();
    publicTemplate.getModulusBits().setLongValue(Long.valueOf(2048));
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
    generator.initialize(new PKCS11KeyPairGenerationSpec(provider.getTokenManager(), publicTemplate,
        new RSAPrivateKey(), false, true));
    KeyPair keyPair = generator.generateKeyPair();

    // Fixed to UTF-8 so that the signed bytes do not depend on the platform's default charset.
    byte[] text = "A line of text signed on the token.".getBytes("UTF-8");
    Signature signer = Signature.getInstance("SHA1withRSA", provider);
    signer.initSign(keyPair.getPrivate());
    signer.update(text);
    byte[] signature = signer.sign();

    // SunRsaSign verifies in software, so the check does not depend on the token.
    Signature verifier = Signature.getInstance("SHA1withRSA", "SunRsaSign");
    verifier.initVerify(keyPair.getPublic());
    verifier.update(text);
    System.out.println("Verified by the JDK: " + verifier.verify(signature));
  }
}
