package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.DHPkcsDeriveParameters;

import java.security.InvalidKeyException;

/**
 * Diffie-Hellman key agreement on a token: our private key derives a secret from the other party's
 * public value.
 */
public class DhKeyAgreement extends PKCS11KeyAgreement {
  
  private static final boolean DEBUG = false;
  /**
   * The algorithm name of this key agreement protocol.
   */
  protected static String KEY_AGREEEMENT_ALGORITHM_NAME = "DiffieHellman";
  
  /**
   * The correct Mechanism to use.
   */
  protected Mechanism mechanism_;

  /**
   * Checks if the specified private key is a valid key for this protocol.
   * 
   * @param key
   *          the private key used by this party in this key agreement protocol
   * @throws InvalidKeyException
   *           if the specified key is not valid for this protocol or if it
   *           could not be processed by this key agreement protocol.
   */
  protected void checkInitKeyObject(Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    
    // may throw InvalidKeyException
    if (!(key instanceof DHPrivateKey)) {
      // Only token-object DH private keys are accepted; any other key type is rejected before
      // derivation.
      throw new InvalidKeyException("key must be of instance DHPrivateKey.");
    }
  }
  
  /**
   * Checks if the specified public key is a valid key for this key agreement
   * protocol.
   * 
   * @param key
   *          the public key used by the other party in this key agreement
   *          protocol
   * @throws InvalidKeyException
   *           if the specified key is not valid for this protocol.
   */
  protected void checkPhaseKeyObject(Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    
    // may throw InvalidKeyException
    if (!(key instanceof DHPublicKey)) {
      // The other party's key must be a DH public key object, since its value becomes the derive
      // parameter.
      throw new InvalidKeyException("key must be of instance DHPublicKey.");
    }
  }

  /**
   * Returns the name of this key agreement protocol.
   * 
   * @return the algorithm name of this implementing class.
   */
  protected String getAlgorithmName() {
    return KEY_AGREEEMENT_ALGORITHM_NAME;
  }

  /**
   * Gets the used PKCS#11 mechanism. The Mechanism has to be initialized with
   * all necessary parameters.
   * 
   * @return the PKCS#11 Mechanism to use.
   */
  protected Mechanism getMechanism() {
    // The mechanism is rebuilt only after the spec or phase key changes; otherwise the cached one
    // is reused.
    if (super.keyAgreementSpecChanged_) {
      // The shared DH_PKCS_DERIVE constant is cloned so setting parameters does not change the
      // constant itself.
      Mechanism dhDerive = (Mechanism) Mechanism.DH_PKCS_DERIVE.clone();
      // Without a phase key the mechanism carries no public value, so derivation cannot yet
      // produce a secret.
      if (this.phaseKeyObject_ != null) {
        DHPublicKey otherPubDhKey = (DHPublicKey) this.phaseKeyObject_;
        byte[] encoded_pub_key_bytes = otherPubDhKey.getValue().getByteArrayValue();
        // The other party's raw public value is the only parameter DH_PKCS_DERIVE takes.
        DHPkcsDeriveParameters derive_parameter = new DHPkcsDeriveParameters(encoded_pub_key_bytes);
        dhDerive.setParameters(derive_parameter);
      }
      this.mechanism_ = dhDerive;

      super.keyAgreementSpecChanged_ = false;
    }
    return this.mechanism_;
  }
  
  /**
   * Returns the array of used Mechanisms. Used for looking up the best token
   * to use for this object.
   * 
   * @return the array of Mechanisms to use.
   */
  protected Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null) {
      // Token lookup checks for the bare mechanism; the parameters depend on the other party and
      // are added only in getMechanism.
      this.usedMechanisms_ = new Mechanism[] {Mechanism.DH_PKCS_DERIVE};
    }
    return this.usedMechanisms_;
  }

}
