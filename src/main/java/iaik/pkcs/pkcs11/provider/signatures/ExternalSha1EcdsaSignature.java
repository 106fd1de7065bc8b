package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

/**
 * This class implements a PKCS#11 ECDSA Signature.
 */
public class ExternalSha1EcdsaSignature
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
protected static String SIGNATURE_ALGORITHM_NAME = "ECDSA";

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

protected String getAlgorithmName()
{
  return SIGNATURE_ALGORITHM_NAME;
}

protected Mechanism getMechanism()
{
  // Raw ECDSA: the token signs the SHA-1 hash computed outside it, so prepareHash is left
  // unchanged.
  return Mechanism.ECDSA;
}

protected String getMessageDigestName()
{
  return MESSAGE_DIGEST_ALGORITHM_NAME;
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
