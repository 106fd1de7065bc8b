package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs7.DigestInfo;

/**
 * This class implements a PKCS#11 MD5withRSA Signature.
 */
public class ExternalMd5RsaSignature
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
protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "MD5";

/**
 * The name of this signature implementation.
 */
protected static String SIGNATURE_ALGORITHM_NAME = "MD5withRSA";

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

protected String getAlgorithmName()
{
  return SIGNATURE_ALGORITHM_NAME;
}

protected Mechanism getMechanism()
{
  // RSA_PKCS only pads the input, so the hash must arrive already wrapped in a DigestInfo.
  return Mechanism.RSA_PKCS;
}

protected String getMessageDigestName()
{
  return MESSAGE_DIGEST_ALGORITHM_NAME;
}

protected
byte[] prepareHash(byte[] hash)
  throws IAIKPkcs11Exception
{
  // Wraps the MD5 hash with its algorithm identifier, which the raw RSA_PKCS mechanism does not
  // add.
  return new DigestInfo(AlgorithmID.md5, hash).toByteArray();
}

}
