package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This signature uses the PKCS11 signature's and adds a crude buffering mechanism.
 * It buffers all message bytes sent via pkcs11Update() and sends them to the pkcs#11 module upon
 * calling pkcs11Sign() or pkcs11Verify().
 */
public abstract class PKCS11BufferingSignature extends PKCS11Signature {

  /**
   * Debug flag.
   */
  private static final boolean DEBUG = false;

  /**
   * The buffer collecting all data sent via the pkcs11UpdateOperation.
   */
  protected ByteArrayOutputStream buffer_;

  /**
   * Create a new PKCS11BufferingSignature.
   */
  protected PKCS11BufferingSignature() {
    // The buffer is reused for every operation and reset after each sign or verify; 64 is only the
    // starting capacity, it grows as data is written.
    buffer_ = new ByteArrayOutputStream(64);
  }

  /**
   * Return the mechanism for this signature operation.
   * 
   * @return the mechanism for this signature operation.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Initialize the PKCS#11 signature operation.
   * 
   * @param privateKey
   *          The private key.
   * @throws java.security.InvalidKeyException
   *           If the key cannot be used for this operation.
   */
  protected void pkcs11InitSign(PrivateKey privateKey) throws InvalidKeyException {
    super.pkcs11InitSign(privateKey);
    // Reset after the superclass has set up the new key, so bytes left over from an abandoned
    // operation are never signed with the new key.
    buffer_.reset();
  }

  /**
   * Initialize the PKCS#11 signature operation.
   * 
   * @param publicKey
   *          The public key.
   * @throws java.security.InvalidKeyException
   *           If the key cannot be used for this operation.
   */
  protected void pkcs11InitVerify(PublicKey publicKey) throws InvalidKeyException {
    super.pkcs11InitVerify(publicKey);
    // Same as for signing: a new key starts a new message, so any buffered bytes are dropped.
    buffer_.reset();
  }

  /**
   * Returns the signature of the message represented by the previous update call and any
   * parameters.
   * 
   * @throws java.security.SignatureException
   *           If this object was not set into sign state.
   * @throws java.security.SignatureException
   *           If this object was not initialized.
   * @throws java.security.SignatureException
   *           If some other error occurred.
   * @return The signature of the message represented by the previous update call and any
   *         parameters.
   */
  protected byte[] pkcs11Sign() throws SignatureException {
    if (operationState_ != SIGN) {
      throw new SignatureException("Signature object not in sign state");
    }

    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    // The previous sign or verify disposed the session, so a second signature with the same key
    // has to open a new session and call signInit again.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }

    try {
      // do the actual signing
      byte[] data = buffer_.toByteArray();
      // The whole buffered message goes to the token in one single-part call, so the mechanism
      // never sees signUpdate; an empty buffer is sent as a zero-length message.
      return session_.sign(data);
    } catch (TokenException ex) {
      throw new SignatureException(ex.toString());
    } finally {
      // Runs on success and on failure, so the session is always returned to the token manager and
      // the buffer is emptied for the next message.
      finalizePkcs11Operation();
      buffer_.reset();
    }
  }

  /**
   * Updates the data to be signed or verified using the specified bytes.
   * 
   * @param b
   *          The byte array used for the update.
   * @param off
   *          The offset to start from.
   * @param len
   *          The number of bytes to use, starting at offset.
   * @throws java.security.SignatureException
   *           If this object is not initialized.
   */
  protected void pkcs11Update(byte[] b, int off, int len) throws SignatureException {
    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    // No token call happens here; the bytes only reach the token at sign or verify time, so token
    // errors about the data surface there.
    buffer_.write(b, off, len);
  }

  /**
   * Verifies the passed-in signature.
   * 
   * @param signature
   *          The signature bytes.
   * 
   * @throws java.security.SignatureException
   *           If this object was not set into verify state.
   * @throws java.security.SignatureException
   *           If this object was not initialized correctly.
   * @throws java.security.SignatureException
   *           If the signature is improperly encoded or of the wrong type, if this signature
   *           algorithm is unable to process the input data provided, etc.
   * @return <code>true</code>, if the signature is verified; <code>false</code>, if not.
   */
  protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
    if (operationState_ != VERIFY) {
      throw new SignatureException("Signature object not in verify state");
    }

    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }

    try {
      byte[] data = buffer_.toByteArray();
      // Returning normally means the token accepted the signature; a rejected signature yields
      // false, and any other token error is raised.
      session_.verify(data, signature);
      return true;
    } catch (TokenException ex) {
      if (!isSignatureRejected(ex)) {
        throw new SignatureException(ex.toString());
      }
      return false;
    } finally {
      finalizePkcs11Operation();
      buffer_.reset();
    }
  }

}
