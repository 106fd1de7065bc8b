package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This is the parent class for all PKCS#11 KeyDerivations (Derivators).
 * 
 */
public abstract class PKCS11KeyDerivation extends PKCS11KeyGenerator {

  private final static boolean DEBUG = false;

  /**
   * default constructor.
   */
  protected PKCS11KeyDerivation() {
  }

  /**
   * This method performs the derivation of the secret key from the baseKey input parameter.
   * 
   * @return The generated secret key that is (depending on the token) either a new key on the
   *         token, or a new RAM key that is not kept on the token but only in the RAM of the JVM.
   * @exception IllegalStateException
   *              if this Derivator isn't initialized.
   */
  protected SecretKey engineGenerateKey() {
    // Only a successful engineInit with a PKCS11KeyDerivationSpec sets this flag; the other init
    // forms always throw.
    if (!initialized_) {
      throw new IllegalStateException("Key generator (derivator) not initialized!");
    }

    iaik.pkcs.pkcs11.objects.SecretKey newSecretKey = null;

    Mechanism mechanism = getMechanism();
    // This cast cannot fail once initialized, because engineInit here accepts nothing else.
    PKCS11KeyDerivationSpec keyDerivationSpec = (PKCS11KeyDerivationSpec) keyGenerationSpec_;
    iaik.pkcs.pkcs11.objects.SecretKey baseKey = keyDerivationSpec.getBaseKey();
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = keyDerivationSpec.getKeyTemplate();

    // first initialize the operation
    if (!pkcs11OperationInitialized_) {
      // The previous call may have handed its session to a session key, so a fresh session is
      // opened.
      initializePkcs11Operation();
    }

    try {
      newSecretKey = (iaik.pkcs.pkcs11.objects.SecretKey) session_.deriveKey(mechanism, baseKey,
          keyTemplate);
    } catch (TokenException ex) {
      // The session is released before rethrowing, so the next call starts with a new session.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }
    IAIKPKCS11SecretKey newKey = IAIKPKCS11SecretKey.create(tokenManager_, newSecretKey);

    // a key not stored on the token keeps the session it lives in
    if (newSecretKey.getToken().getBooleanValue() == false) {
      newKey.setSession(session_);
      // Clearing without disposing passes the session to the key; a PKCS#11 session object lasts
      // only as long as its session.
      session_ = null;
      pkcs11OperationInitialized_ = false;
    } else {
      finalizePkcs11Operation();
    }

    return newKey;
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // A plain PKCS11KeyGenerationSpec is refused here because it has no base key.
    if (params != null && (params instanceof PKCS11KeyDerivationSpec)) {
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11KeyDerivationSpec");
    }
  }

  /**
   * Setup the MechanismInfo used in this Derivator for validations of effective token compatibility.
   * 
   * @return the MechanismInfo used in this Derivator.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // Built once and cached; the token must report the derive flag for the mechanism.
    if (usedMechanismInfos_ == null) {
      MechanismInfo derivationFeatures = new MechanismInfo();
      derivationFeatures.setDerive(true);
      usedMechanismInfos_ = new MechanismInfo[][] { { derivationFeatures } };
    }
    return usedMechanismInfos_;
  }

}
