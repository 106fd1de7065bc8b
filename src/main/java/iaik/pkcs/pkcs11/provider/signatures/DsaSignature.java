package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

/**
 * This class implements a PKCS#11 DSA Signature.
 */
public class DsaSignature
extends PKCS11BufferingSignature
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
protected static String SIGNATURE_ALGORITHM_NAME = "RawDSA";

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

protected String getAlgorithmName()
{
  // Reported as the raw name: the caller's data is signed as given, since nothing in this class
  // hashes it.
  return SIGNATURE_ALGORITHM_NAME;
}

protected Mechanism getMechanism()
{
  // Plain DSA mechanism, so the token signs the buffered bytes as they are, without hashing them
  // first.
  return Mechanism.DSA;
}

/* The token works with raw r|s values, the caller with ASN.1 encoded signatures. */
protected byte[] pkcs11Sign()
  throws SignatureException
{
  // The token returns r and s side by side; callers expect the ASN.1 encoded form.
  return SignatureUtil.RStoASN1(super.pkcs11Sign());
}

protected boolean pkcs11Verify(byte[] signature)
  throws SignatureException
{
  // Decoding happens before the token call, because the token accepts only the raw r|s form.
  return super.pkcs11Verify(SignatureUtil.ASN1toRS(signature, publicKey_));
}

}
