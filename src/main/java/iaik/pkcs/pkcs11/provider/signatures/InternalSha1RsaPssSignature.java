/*
 * Signs SHA1withRSAPSS entirely on the token: the SHA1_RSA_PKCS_PSS mechanism does both hashing
 * and padding. Optional PSS parameters from a PKCS11SignatureParameterSpec are stored first and
 * copied into this instance's mechanism whenever getMechanism runs.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements a PKCS#11 SHA1withRSAPSS Signature.
 */
public class InternalSha1RsaPssSignature
extends PKCS11Signature
{

// ------------------------------------------------------------------------
// STATIC VARIABLES
// ------------------------------------------------------------------------

/**
 * The debug flag.
 */
private final static boolean DEBUG = false;

/**
 * The name of this signature implementation.
 */
protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAPSS";

// ------------------------------------------------------------------------
// INSTANCE VARIABLES
// ------------------------------------------------------------------------

protected PKCS11SignatureParameterSpec parametersSpec_;

protected Mechanism mechanism_;

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

protected String getAlgorithmName()
{
  return SIGNATURE_ALGORITHM_NAME;
}

protected Mechanism getMechanism()
{
  // The shared constant is cloned once so that setting parameters never modifies it for other
  // instances.
  if (this.mechanism_ == null) {this.mechanism_ = (Mechanism) Mechanism.SHA1_RSA_PKCS_PSS.clone();}
  // Runs on every call, so a spec stored after an earlier call still takes effect the next time.
  if (this.parametersSpec_ != null) {this.mechanism_.setParameters(this.parametersSpec_.getParameters());}
  return this.mechanism_;
}

protected
void pkcs11SetParameter(AlgorithmParameterSpec parametersSpec)
  throws InvalidAlgorithmParameterException
{
  // Also rejects null, because instanceof is false for null.
  if (! (parametersSpec instanceof PKCS11SignatureParameterSpec))
  {
    throw new InvalidAlgorithmParameterException("parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
  }
  
  // Later calls replace the stored spec; the mechanism picks it up only on the next getMechanism
  // call.
  this.parametersSpec_ = (PKCS11SignatureParameterSpec) parametersSpec;
}

}
