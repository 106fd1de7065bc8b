package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements a PKCS#11 SHA1withRSA Signature.
 */
public class InternalSha1RsaSignature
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
protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

protected String getAlgorithmName()
{
  return SIGNATURE_ALGORITHM_NAME;
}

protected Mechanism getMechanism()
{
  // The token hashes with SHA-1 and builds the DigestInfo itself.
  return Mechanism.SHA1_RSA_PKCS;
}

}
