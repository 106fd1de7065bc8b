package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class is a PKCS#11 Signature which computes the hash with a delegate message digest
 * outside the token and only lets the token sign or verify the (prepared) hash.
 */
public
abstract class ExternalHashSignature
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
 * The name of the message digest algorithm this signature implementation used.
 */
protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";

// ------------------------------------------------------------------------
// INSTANCE VARIABLES
// ------------------------------------------------------------------------

/**
 * The message digest.
 */
protected MessageDigest messageDigest_;

// ------------------------------------------------------------------------
// CONSTRUCTORS
// ------------------------------------------------------------------------

/**
 * The constructor.
 */
protected
ExternalHashSignature()
  throws IAIKPkcs11Exception
{
}

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

/**
 * Get the associated PKCS#11 mechanism.
 */
protected abstract Mechanism getMechanism();

/**
 * Get the delegate message digest object to be used for this signature operation.
 * When called, this method will try to retrieve the delegate message digest object from
 * the associated token manager. If no token manager is set, then it will retrieve the
 * <B>global</B> delegate message digest from the IAIKPkcs11 class.
 * @return							The delegate MessageDigest object.
 */
protected
MessageDigest getMessageDigest()
  throws IAIKPkcs11Exception
{
  DelegateProvider delegate;
  // A token manager's own provider takes precedence; the global delegate is used only when no
  // manager is set.
  if (tokenManager_ != null) {delegate = tokenManager_.getProvider().getDelegateProvider();}
  else {delegate = IAIKPkcs11.getGlobalDelegateProvider();}
  
  String digestName = getMessageDigestName();
  
  MessageDigest ret = delegate.getMessageDigest(digestName);
  // Failing here, at init time, keeps a missing digest from turning into a null pointer later in
  // update or sign.
  if (ret == null) {throw new IAIKPkcs11Exception("Could not get delegate message digest engine for " + digestName);}
  
  return ret;
}

/**
 * Get the delegate message name for this message digest.
 * @return							The delegate message name for this message digest.
 */
protected abstract String getMessageDigestName();

/**
 * The digest is fetched once, on first init; later inits only reset it, so no data from an earlier
 * operation can leak into the next hash.
 */
protected void pkcs11InitSign(PrivateKey key)
  throws InvalidKeyException
{
  super.pkcs11InitSign(key);
  
  if (this.messageDigest_ == null) {this.messageDigest_ = getMessageDigest();}
  else {this.messageDigest_.reset();}
}

protected void pkcs11InitVerify(PublicKey key)
  throws InvalidKeyException
{
  super.pkcs11InitVerify(key);
  
  if (this.messageDigest_ == null) {this.messageDigest_ = getMessageDigest();}
  else {this.messageDigest_.reset();}
}

/**
 * Prepare the hash digest for signing/verifying.
 * This method should be overridden by sub classes,
 * as this class will return the data as returned by the digest.
 * @param hash					The hash to prepare.
 * @return							The prepared digest.
 */
protected
byte[] prepareHash(byte[] hash)
  throws IAIKPkcs11Exception
{
  return hash;
}

protected byte[] pkcs11Sign()
  throws SignatureException
{
  // Only the SIGN state is accepted; calling sign after initVerify is rejected.
  if (operationState_ != SIGN) // sign state
  {
    throw new SignatureException("Signature object not in sign state");
  }
  if (! initialized_)
  {
    throw new SignatureException("Signature object not initialzed");
  }
  // A completed operation is finalized, so the next sign on the same object needs the token
  // operation started again.
  if (! pkcs11OperationInitialized_)
  {
    try
    {
      initializePkcs11Operation();
    }
    catch (InvalidKeyException ex)
    {
      throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
    }
  }
  
  /* Prepare the digest to be signed. */
  byte[] signMe = this.messageDigest_.digest(); // messageDigest_ fetches digest on call!
  // The finished digest has been consumed and the digest is reset, so a retry cannot reproduce the
  // hash from the data.
  signMe = this.prepareHash(signMe);
  
  byte[] ret = null;
  try
  {
    ret = session_.sign(signMe);
  }
  catch (TokenException ex)
  {
    throw new SignatureException(ex.toString());
  }
  finally
  {
    // Runs even when the token fails, so the next call starts the token operation again.
    finalizePkcs11Operation();
  }
  
  return ret;
}

protected void pkcs11Update(byte data)
  throws SignatureException
{
  if (! initialized_)
  {
    throw new SignatureException("Signature object not initialzed");
  }
  
  // No state check is made, so update works in both the sign and the verify state.
  this.messageDigest_.update(data);
}

protected void pkcs11Update(byte[] data, int offset, int count)
  throws SignatureException
{
  if (! initialized_)
  {
    throw new SignatureException("Signature object not initialzed");
  }
  
  this.messageDigest_.update(data, offset, count);
}

protected boolean pkcs11Verify(byte[] signature)
  throws SignatureException
{
  // Only the VERIFY state is accepted.
  if (operationState_ != VERIFY) // verify state
  {
    throw new SignatureException("Signature object not in verify state");
  }
  if (! initialized_)
  {
    throw new SignatureException("Signature object not initialzed");
  }
  if (! pkcs11OperationInitialized_)
  {
    try
    {
      initializePkcs11Operation();
    }
    catch (InvalidKeyException ex)
    {
      throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString());
    }
  }
  
  /* Prepare the digest to be verified. */
  byte[] verifyMe = this.messageDigest_.digest(); // messageDigest_ fetches digest on call!
  verifyMe = this.prepareHash(verifyMe);
  
  boolean ret = false;
  try
  {
    session_.verify(verifyMe, signature);
    // Reached only if verify does not throw; a rejected signature yields false, and any other
    // token error is raised.
    ret = true;
  }
  catch (TokenException ex)
  {
    if (! isSignatureRejected(ex))
    {
      throw new SignatureException(ex.toString());
    }
  }
  finally
  {
    // Runs even when the token fails, so the next call starts the token operation again.
    finalizePkcs11Operation();
  }
  
  return ret;
}

}
