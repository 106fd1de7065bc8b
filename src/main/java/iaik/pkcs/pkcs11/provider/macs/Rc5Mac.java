package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * This is the implementation of the Rc5Mac algorithm as PKCS#11 Mac.
 *
 * @see PKCS11Mac
 * @see Mac
 */
public class Rc5Mac extends PKCS11Mac {

  /**
   * Debug flag.
   */
  private static final boolean DEBUG = false;

  /**
   * Held the name of this Mac algorithm.
   */
  protected static String MAC_ALGORITHM_NAME = "MacRC5";

  /**
   * The Mechanism of this engine.
   */
  protected Mechanism mechanism_;
  /**
   * The spec last passed to pkcs11Init; it supplies both the mechanism parameters and the MAC
   * length.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;
  /**
   * Set by pkcs11Init so that getMechanism rebuilds the cached mechanism on its next call.
   */
  protected boolean rc5ParameterSpecChanged_;

  public Rc5Mac () {
  }

  /**
   * Get the algorithm name of this MAC implementation.
   *
   * @return name The Algorithm name of this MAC implementation.
   */
  protected String getAlgorithmName () {
    return MAC_ALGORITHM_NAME;
  }

  /**
   * Get the PKCS#11 mechanism for this MAC implementation.
   *
   * @return The PKCS#11 mechanism.
   */
  protected Mechanism getMechanism () {
    // The cached mechanism is reused until a new spec arrives, so repeated calls avoid cloning and
    // rebuilding it.
    if (rc5ParameterSpecChanged_) {
      Mechanism mechanism = (Mechanism)Mechanism.RC5_MAC.clone();

      // With no spec the clone carries no parameters and the changed flag stays set, so the next
      // call builds the mechanism again.
      if (rc5ParameterSpec_ != null) {
        int wordSize = rc5ParameterSpec_.getWordSize() / 8;
        int rounds = rc5ParameterSpec_.getRounds();

        // Only word size and rounds are passed to the token; any IV held in the spec is not used
        // here.
        mechanism.setParameters(new RC5Parameters(wordSize, rounds));
        rc5ParameterSpecChanged_ = false;
      }
      mechanism_ = mechanism;
    }
    return mechanism_;
  }

  /**
   * Get the PKCS#11 mechanisms used by this PKCS11Mac.
   *
   * @return The array of PKCS#11 mechanism codes used by this PKCS11Mac.
   */
  public Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { Mechanism.RC5_MAC };
    }
    return usedMechanisms_;
  }

  /**
   * Get the MAC length.
   *
   * @return The MAC length.
   */
  protected int pkcs11GetMacLength () {
    // -1 means no spec has been set yet, so the length is unknown.
    int macLength = -1;

    if (rc5ParameterSpec_ != null) {
      // The MAC is one word long, so a 32-bit word spec reports 4.
      macLength = rc5ParameterSpec_.getWordSize() / 8;
    }

    return macLength;
  }

  /**
   * Initialize this MAC with the given key. The AlgorithmParameterSpec
   * must be of type javax.crypto.spec.RC5ParameterSpec.
   *
   * @param  key The key for this MAC.
   * @param  params The AlgorithmParameterSpec are used to set the RC5ParameterSpec for
   *         this MAC algorithm.
   * @exception  InvalidKeyException InvalidKeyException is thrown if the key specified could
   *             not be used by this provider.
   * @exception  InvalidAlgorithmParameterException InvalidAlgorithmParameterException
   *             is thrown if the algorithm specific parameters could not be used by this provider.
   */
  protected void pkcs11Init (Key key, java.security.spec.AlgorithmParameterSpec params)
    throws InvalidKeyException,
      InvalidAlgorithmParameterException
  {
    // A null spec also fails this check, so an RC5 MAC cannot be initialised without parameters.
    if (!(params instanceof RC5ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("key must be of type javax.crypto.spec.RC5ParameterSpec!");
    }

    rc5ParameterSpec_ = (RC5ParameterSpec)params;
    // The state is recorded before super.pkcs11Init so that any mechanism lookup made during
    // initialisation already sees the new spec.
    rc5ParameterSpecChanged_ = true;
    super.pkcs11Init(key, params);
  }

}
