package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

/**
 * This class implements a PKCS#11 SHA1withRSAX931 Signature.
 */
public class ExternalSha1RsaX931Signature
extends ExternalHashSignature
{

// ------------------------------------------------------------------------
// STATIC VARIABLES
// ------------------------------------------------------------------------

/**
 * The debug flag.
 */
private final static boolean DEBUG = false;

/**
 * The name of the message digest algorithm this signature implementation used.
 */
protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";

/**
 * The name of this signature implementation.
 */
protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAX931";

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

protected String getAlgorithmName()
{
  return SIGNATURE_ALGORITHM_NAME;
}

protected Mechanism getMechanism()
{
  // Raw X9.31 mechanism: the hash must already carry its trailer bytes.
  return Mechanism.RSA_X9_31;
}

protected String getMessageDigestName()
{
  return MESSAGE_DIGEST_ALGORITHM_NAME;
}

protected
byte[] prepareHash(byte[] hash)
  throws IAIKPkcs11Exception
{
  /* Append the X9.31 trailer for SHA-1 to the hash. */
  byte[] ret = new byte[hash.length + 2];
  // Output is two bytes longer than the hash; for example, a 20-byte SHA-1 hash gives 22 bytes.
  System.arraycopy(hash, 0, ret, 0, hash.length);
  ret[hash.length] = (byte) 0x33;
  ret[(hash.length + 1)] = (byte) 0xCC;
  
  return ret;
}

}
