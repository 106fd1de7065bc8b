/*
 * Adds RC2 parameters to the shared token MAC flow. Init requires an RC2ParameterSpec, whose
 * effective key bits go into the mechanism passed to signInit, while the token support check uses
 * the plain RC2_MAC mechanism.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

public class Rc2Mac extends PKCS11Mac {

  private final static boolean DEBUG = false;

  protected static String MAC_ALGORITHM_NAME = "MacRC2";

  protected RC2ParameterSpec rc2ParameterSpec_;

  protected boolean rc2ParameterSpecChanged_;

  protected Mechanism mechanism_;


  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }


  protected Mechanism getMechanism() {
    // A new mechanism is built only after a spec change; with no stored spec it stays
    // parameterless and the flag stays set, so the next call builds it again.
    if (rc2ParameterSpecChanged_) {
      Mechanism mechanism = (Mechanism) Mechanism.RC2_MAC.clone();
      if (rc2ParameterSpec_ != null) {
        int effectiveKeyBits = rc2ParameterSpec_.getEffectiveKeyBits();
        mechanism.setParameters(new RC2Parameters(effectiveKeyBits));
        rc2ParameterSpecChanged_ = false;
      }
      mechanism_ = mechanism;
    }
    return mechanism_;
  }


  public Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {Mechanism.RC2_MAC};
    }
    return usedMechanisms_;
  }


  protected int pkcs11GetMacLength() {
    return 4;
  }


  protected void pkcs11Init(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    // The spec is stored before the superclass init because that init starts the token operation,
    // which calls getMechanism.
    if (params instanceof RC2ParameterSpec) {
      rc2ParameterSpec_ = (RC2ParameterSpec) params;
      rc2ParameterSpecChanged_ = true;
    } else {
      throw new InvalidAlgorithmParameterException("key must be of type "
          + "javax.crypto.spec.RC2ParameterSpec!");
    }
    super.pkcs11Init(key, params);
  }
}
