package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Abtract superclass for all signatures which are implemented using PKCS#11 mechanisms.
 */
public abstract class PKCS11Signature extends SignatureSpi implements PKCS11EngineClass {

  /**
   * Debug flag.
   */
  private static final boolean DEBUG = false;

  /**
   * The sign operation state value.
   */
  protected final static int SIGN = 1;

  /**
   * The verify operation state value.
   */
  protected final static int VERIFY = 2;

  /**
   * Our session to the PKCS#11 module.
   */
  protected Session session_;

  /**
   * Our TokenManager.
   */
  protected TokenManager tokenManager_;

  /**
   * The public key that will be used to verify the signature.
   */
  protected IAIKPKCS11PublicKey publicKey_;

  /**
   * The private key that will be used to sign the data.
   */
  protected IAIKPKCS11PrivateKey privateKey_;

  /**
   * The operation state.
   */
  protected int operationState_;

  /**
   * Ensure we are initialized with a key before sign or verify is called.
   */
  protected boolean initialized_;

  /**
   * Whether the PKCS#11 sign or verify operation has been initialized on the session.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * Does our current key belong to an alternate provider.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * The software implementation of the current signature algorithm, needed if the current key
   * belongs to an alternate provider.
   */
  protected Signature softwareDelegate_;

  /**
   * The list of mechanisms to be used (required or optional) by this operation. Will be inititlaized
   * by getUsedMechanisms().
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The features to be checked about the mechanisms used by this operation.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Create a new PKCS11Signature.
   */
  protected PKCS11Signature() {

  }

  /**
   * Returns the value of the given parameter.
   * 
   * @param parameter
   *          The name of the parameter, whose value is requested.
   * @return The parameter's value
   * @throws InvalidParameterException
   *           If the given parameter is not supported.
   */
  protected Object engineGetParameter(String parameter) throws InvalidParameterException {
    // Every engine method routes this way: a key that is not a PKCS#11 key was handed to the
    // software delegate at init time, so its operations must keep going there.
    if (currentKeyIsSoftwareKey_) {
      // Delegation can be switched off after init, so the flag is checked again on each call
      // rather than only when the key was set.
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        return softwareDelegate_.getParameter(parameter);
      }

      throw new IAIKPkcs11Exception(
          "The current key is not a key of this provider, but software delegation is disabled.");
    }

    return pkcs11GetParameter(parameter);
  }

  /**
   * Initializes this object for signing using a private key.
   * 
   * @param privateKey
   *          The private key that will be used to sign the data.
   * @throws java.security.InvalidKeyException
   *           If an error occurs while verifying the specified key or it is invalid.
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    pkcs11Reset();
    // Only keys of this provider go to the token; any other key is signed with the software
    // implementation of the same algorithm name.
    if (privateKey instanceof IAIKPKCS11Key) {
      pkcs11InitSign(privateKey);
      // The flag is set only after the init succeeded, so a failing init leaves the previous
      // routing in place.
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {

        // The delegate is created once and reused for later keys of other providers.
        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }

        softwareDelegate_.initSign(privateKey);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * Initializes this object for verifying using a public key.
   * 
   * @param publicKey
   *          The public key that will be used to verify the signature.
   * @throws java.security.InvalidKeyException
   *           If an error occurs while verifying the specified key or it is invalid.
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    pkcs11Reset();
    if (publicKey instanceof IAIKPKCS11Key) {
      pkcs11InitVerify(publicKey);
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {

        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }

        softwareDelegate_.initVerify(publicKey);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * Set the given parameter to the given value. The parameter and it's value depend on the actual
   * signature implementation. This method may be used to set certain default parameters that the
   * user might not specify every time a signature has to be generated or verified. Therefore the
   * user only has to set that parameters once.
   * 
   * @param parameter
   *          The name of the parameter to set.
   * @param value
   *          The new value of this parameter.
   * @throws InvalidParameterException
   *           If the given parameter is not supported or if the value is not in the correct format.
   */
  protected void engineSetParameter(String parameter, Object value) throws InvalidParameterException {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.setParameter(parameter, value);
        return;
      }

      throw new IAIKPkcs11Exception(
          "The current key is not a key of this provider, but software delegation is disabled.");
    }

    pkcs11SetParameter(parameter, value);
  }

  /**
   * This method can be used to set the specified signature parameters for this signature algorithm.
   * 
   * @param params
   *          The parameters used with this signature algorithm.
   * @throws java.security.InvalidAlgorithmParameterException
   *           If the given parameters are inappropriate for this signature engine, or if this
   *           signature engine does not support parameters.
   */
  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.setParameter(params);
        return;
      }

      throw new IAIKPkcs11Exception(
          "The current key is not a key of this provider, but software delegation is disabled.");
    }

    pkcs11SetParameter(params);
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
  protected byte[] engineSign() throws SignatureException {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        return softwareDelegate_.sign();
      }

      throw new IAIKPkcs11Exception(
          "The current key is not a key of this provider, but software delegation is disabled.");
    }

    // else we do the operation ourselves
    return pkcs11Sign();
  }

  /**
   * Updates the data to be signed or verified using the specified byte.
   * 
   * @param b
   *          The byte to use for the update.
   * @throws java.security.SignatureException
   *           If this object is not initialized.
   */
  protected void engineUpdate(byte b) throws SignatureException {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.update(b);
        return;
      }

      throw new IAIKPkcs11Exception(
          "The current key is not a key of this provider, but software delegation is disabled.");
    }

    // else we do the operation ourselves
    pkcs11Update(b);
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
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.update(b, off, len);
        return;
      }

      throw new IAIKPkcs11Exception(
          "The current key is not a key of this provider, but software delegation is disabled.");
    }

    // else we do the operation ourselves
    pkcs11Update(b, off, len);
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
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        return softwareDelegate_.verify(signature);
      }

      throw new IAIKPkcs11Exception(
          "The current key is not a key of this provider, but software delegation is disabled.");
    }

    // else we do the operation ourselves
    return pkcs11Verify(signature);
  }

  /**
   * Overridden finalize method. Disposes the session object, if still held, so that it is given
   * back to the token manager.
   */
  protected void finalize() throws Throwable {
    pkcs11Reset();
    super.finalize();
  }

  /**
   * Ends a token operation never finished with sign or verify, so its session goes back idle.
   */
  protected void pkcs11Reset() {
    if (pkcs11OperationInitialized_) {
      // A multi-part operation ends with the final call; a single-part one refuses it and ends with
      // a one-part call. A failed call ends the operation as well.
      try {
        if (operationState_ == SIGN) {
          session_.signFinal();
        } else {
          session_.verifyFinal(new byte[1]);
        }
      } catch (TokenException ex) {
        try {
          if (operationState_ == SIGN) {
            session_.sign(new byte[0]);
          } else {
            session_.verify(new byte[0], new byte[1]);
          }
        } catch (TokenException ex2) {
          // the failed call ended it
        }
      }
    }
    if (session_ != null) {
      finalizePkcs11Operation();
    }
  }

  /**
   * makes sure we clean up once the PKCS#11 operation has been done.
   */
  protected void finalizePkcs11Operation() {
    // After this, the next update, sign or verify initializes a fresh session and operation.
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Return the cryptographic algorithm name, such as "RawRSA".
   * 
   * @return the cryptographic algorithm name, such as "RawRSA".
   */
  protected abstract String getAlgorithmName();

  /**
   * getMechanism returns the mechanism to be used for the signature operation.
   * 
   * @return the mechanism to be used
   */
  protected abstract Mechanism getMechanism();

  /**
   * Returns the features the token has to support for the mechanisms returned by
   * getUsedMechanisms(). The default implementation requires SIGN and VERIFY.
   * 
   * @return the mechanism features to be checked.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      MechanismInfo signInfo = new MechanismInfo();
      signInfo.setSign(true);
      MechanismInfo verifyInfo = new MechanismInfo();
      verifyInfo.setVerify(true);

      // One row of features per mechanism from getUsedMechanisms(), in the same order; the single
      // default mechanism must support both sign and verify.
      usedMechanismInfos_ = new MechanismInfo[][] { { signInfo, verifyInfo } };
    }

    return usedMechanismInfos_;
  }

  /**
   * This method should return an array of Mechanisms that need to be supported by the PKCS#11
   * module in order to enable the usage of this signature. These Mechanisms will be used to check
   * whether a given token can be used by this provider.
   * The default implementation returns an array with only one element, the mechanism returned by
   * getMechanism(). Override this function if this signature needs more mechanisms ...
   * 
   * @return the Mechanisms used in this provider implementation.
   */
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // Cached on first call, so getMechanism() is asked only once here even if it returns a new
      // mechanism each time.
      usedMechanisms_ = new Mechanism[] { getMechanism() };
    }
    return usedMechanisms_;
  }

  /**
   * performs the initialization of the pkcs#11 operation.
   * 
   * @throws InvalidKeyException
   *           If the token rejects the initialization with the current key.
   */
  protected void initializePkcs11Operation() throws InvalidKeyException {
    initializeSession();

    try {
      // Any state other than SIGN starts a verify operation.
      if (operationState_ == SIGN) {
        session_.signInit(getMechanism(), privateKey_.getKeyObject());
      } else {
        session_.verifyInit(getMechanism(), publicKey_.getKeyObject());
      }
      // Set only when the token accepted the init, so a failed init is retried on the next call.
      pkcs11OperationInitialized_ = true;
    } catch (TokenException ex) {
      finalizePkcs11Operation();
      throw new InvalidKeyException(ex.toString());
    }

  }

  /**
   * makes sure we have a session object and if we need to login the tokenManager.
   */
  protected void initializeSession() {
    try {
      if (session_ == null) {
        // An existing session is kept; the login check below still runs for it each time.
        session_ = tokenManager_.getSession(false);
      }
      tokenManager_.makeAuthorizedSession(session_, null);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * initializes the software delegate for this operation. The software delegate will be used, if
   * the current key is no PKCS#11 key.
   */
  protected void initializeSoftwareDelegate() {
    DelegateProvider delegateProvider = null;

    // A key of this provider was used before, so its own provider's delegate is preferred over the
    // global one.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithmName = getAlgorithmName();
    this.softwareDelegate_ = delegateProvider.getSignature(algorithmName);
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate signature engine for " + algorithmName);
    }
  }

  /**
   * This method has to return true, if the token stored in the TokenManager supports all mechanisms
   * needed for signing and/or verifying, false otherwise.
   * 
   * @param tokenManager
   *          The TokenManager, containing the PKCS#11 token to be used.
   * @return true, if the token stored in the TokenManager supports all mechanisms needed for signing
   *         and/or verifying, false otherwise.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean isSupported = false;
    try {
      // A token exception while checking features counts as not supported.
      isSupported = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // nothing to do ...
    }
    return isSupported;
  }

  /**
   * Checks whether the token rejected the signature itself, as opposed to failing for another
   * reason, such as a lost session or a removed device.
   * 
   * @param ex
   *          The exception thrown by the token's verify call.
   * @return true, if the token reported an invalid signature or a signature of the wrong length.
   */
  protected static boolean isSignatureRejected(TokenException ex) {
    if (!(ex instanceof PKCS11Exception)) {
      return false;
    }
    long errorCode = ((PKCS11Exception) ex).getErrorCode();
    return (errorCode == PKCS11Constants.CKR_SIGNATURE_INVALID)
        || (errorCode == PKCS11Constants.CKR_SIGNATURE_LEN_RANGE);
  }

  // //////////////////////////////////////////////////////////////////////////////////////
  // Implementation specific methods.
  // //////////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the value of the given parameter.
   * 
   * @param parameter
   *          The name of the parameter, whose value is requested.
   * @return The parameter's value
   * @throws InvalidParameterException
   *           If the given parameter is not supported.
   */
  protected Object pkcs11GetParameter(String parameter) throws InvalidParameterException {
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * Initialize the PKCS#11 signature operation.
   * 
   * @param privateKey
   *          The private key.
   * @throws java.security.InvalidKeyException
   *           If the key cannot be used for this operation.
   */
  protected void pkcs11InitSign(PrivateKey privateKey) throws InvalidKeyException {
    if (!(privateKey instanceof IAIKPKCS11PrivateKey)) {
      throw new InvalidKeyException("Private key must be of type " + "iaik.pkcs.pkcs11.provider.keys."
          + "IAIKPKCS11PrivateKey!");
    }

    // Key and token manager are stored before the token init, so initializePkcs11Operation() uses
    // this key's token.
    privateKey_ = (IAIKPKCS11PrivateKey) privateKey;
    tokenManager_ = privateKey_.getTokenManager();
    operationState_ = SIGN;
    // The token operation starts right away, so a key the token refuses fails in initSign, not at
    // the first update.
    initializePkcs11Operation();
    // Set last: if the token init throws, initialized_ keeps its old value.
    initialized_ = true;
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
    if (!(publicKey instanceof IAIKPKCS11PublicKey)) {
      throw new InvalidKeyException("Public key must be of type " + "iaik.pkcs.pkcs11.provider.keys."
          + "IAIKPKCS11PublicKey!");
    }

    publicKey_ = (IAIKPKCS11PublicKey) publicKey;
    tokenManager_ = publicKey_.getTokenManager();
    operationState_ = VERIFY;
    initializePkcs11Operation();
    initialized_ = true;
  }

  /**
   * Set the given parameter to the given value. The parameter and it's value depend on the actual
   * signature implementation. This method may be used to set certain default parameters that the
   * user might not specify every time a signature has to be generated or verified. Therefore the
   * user only has to set that parameters once.
   * 
   * @param parameter
   *          The name of the parameter to set.
   * @param value
   *          The new value of this parameter.
   * @throws InvalidParameterException
   *           If the given parameter is not supported or if the vlaue is not in the correct format.
   */
  protected void pkcs11SetParameter(String parameter, Object value) throws InvalidParameterException {
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * This method can be used to set the specified signature parameters for this signature algorithm.
   * 
   * @param params
   *          The parameters used with this signature algorithm.
   * @throws java.security.InvalidAlgorithmParameterException
   *           If the given parameters are inappropriate for this signature engine, or if this
   *           signature engine does not support parameters.
   */
  protected void pkcs11SetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    throw new UnsupportedOperationException("This method not supported by this class!");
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

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        // The session is given back before the error is raised, so a failed reinit does not leave
        // a session held.
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }

    try {
      // do the actual signing
      return session_.signFinal();
    } catch (TokenException ex) {
      throw new SignatureException(ex.toString());
    } finally {
      finalizePkcs11Operation();
    }
  }

  /**
   * Updates the data to be signed or verified using the specified byte.
   * 
   * @param b
   *          The byte to use for the update.
   * @throws java.security.SignatureException
   *           If this object is not initialized.
   */
  protected void pkcs11Update(byte b) throws SignatureException {
    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    pkcs11Update(new byte[] { b }, 0, 1);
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

    // Only the upper bound is checked; off=2, len=3 on a 4-byte array gives 5 > 4 and is rejected.
    if (off + len > b.length) {
      throw new IllegalArgumentException("Arguments must satisfy " + "((offset + length) <= data.length).");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }

    // The token call takes a whole array, so the requested range is copied out first; e.g. off=2,
    // len=3 copies b[2..4].
    byte[] data = new byte[len];
    System.arraycopy(b, off, data, 0, len);

    try {
      if (operationState_ == SIGN) {
        session_.signUpdate(data);
      } else if (operationState_ == VERIFY) {
        session_.verifyUpdate(data);
      } else {
        throw new SignatureException("Signature object in undefined state");
      }
    } catch (TokenException ex) {
      // A failed update ends the token operation, so the next call starts a new one instead of
      // continuing a broken state.
      finalizePkcs11Operation();
      throw new SignatureException(ex.toString());
    }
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
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }

    boolean verified = false;
    try {
      // Returns normally only when the token accepts the signature; a rejected signature yields
      // false, and any other token error is raised.
      session_.verifyFinal(signature);
      verified = true;
    } catch (TokenException ex) {
      if (!isSignatureRejected(ex)) {
        throw new SignatureException(ex.toString());
      }
    } finally {
      // The session is released whether verification passed or not.
      finalizePkcs11Operation();
    }

    return verified;
  }

}
