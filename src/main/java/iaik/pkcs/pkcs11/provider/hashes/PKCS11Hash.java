package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.MessageDigest;

/**
 * Base class for the different PKCS#11 message digest engines.
 */
public abstract class PKCS11Hash extends MessageDigest implements PKCS11EngineClass {

  private static final boolean DEBUG = false;
  /** The token manager used for this object. */
  protected TokenManager tokenManager_;
  /** The session used for doing hashing. */
  protected Session session_;
  /**
   * The length of the hash value in bytes.
   */
  protected int hashValueLength_;
  /**
   * The correct Mechanism to use.
   */
  protected Mechanism mechanism_;
  /**
   * An array of the Mechanisms used.
   */
  protected Mechanism[] usedMechanisms_;
  /** The MechanismInfos used for the Mechanisms in usedMechanisms_. */
  protected MechanismInfo[][] usedMechanismInfos_;
  /**
   * True if the message digest has been initialized.
   */
  protected boolean initialized_;
  /** If true, the pkcs11 operation was initialized correctly. */
  protected boolean pkcs11OperationInitialized_;
  /**
   * True if software delegation is used for lack of support by the PKCS#11 module.
   */
  protected boolean useSoftwareDelegate_;
  /**
   * The message digest used for software delegation.
   */
  protected MessageDigest softwareDelegate_;

  /**
   * Creates a new PKCS11Hash engine with the specified PKCS#11 mechanism and
   * the specified length in bytes of the digest.
   * 
   * @param algorithm name of this digest algorithm
   * @param hashValueLength
   *          length in bytes of the digest that this message digest operation
   *          produces
   * @param mechanism
   *          the PKCS#11 mechanism used for this message digest operation
   */
  protected PKCS11Hash(String algorithm, int hashValueLength, Mechanism mechanism) {
    // The algorithm name given here is later read back by getAlgorithm() to look up a software
    // delegate, so it must be a name the delegate provider knows.
    super(algorithm);
    
    // A negative length is rejected, though with NullPointerException rather than
    // IllegalArgumentException; zero is accepted.
    if (hashValueLength < 0) {
      throw new NullPointerException("Argument \"hashValueLength\" must be >= 0.");
    }
    if (mechanism == null) {
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    }
    this.hashValueLength_ = hashValueLength;
    this.mechanism_ = mechanism;
  }

  /**
   * Completes the hash computation by performing final operations such as
   * padding. The digest is reset after this call is made.
   * 
   * @return the array of bytes for the resulting hash value.
   */
  protected byte[] engineDigest() {
    // Setup is lazy, so the first use of any engine method picks the token or the software
    // delegate.
    if (!this.initialized_) {
      this.initialize();
    }

    byte[] result = null;
    if (this.useSoftwareDelegate_) {
      result = this.softwareDelegate_.digest();
    } else {
      try {
        // after a digest with no update since, the token operation starts anew
        if (!this.pkcs11OperationInitialized_) {
          this.initializePkcs11Operation();
        }
        // do a final update and get the digest
        result = this.session_.digestFinal();
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      } finally {
        // always finalize the pkcs11 operation
        this.finalizePkcs11Operation();
      }
    }
    return result;
  }

  /**
   * Returns the length of the digest created by this message digest engine.
   * 
   * @return the digest length in bytes.
   */
  protected int engineGetDigestLength() {
    // With a delegate, its own length is reported instead of the fixed length passed to the
    // constructor.
    int result = 0;
    if (this.useSoftwareDelegate_) {
      result = this.softwareDelegate_.getDigestLength();
    } else {
      result = this.hashValueLength_;
    }
    return result;
  }

  /**
   * Reset the digest for further use.
   */
  protected void engineReset() {
    if (!this.initialized_) {
      // setup starts the token operation or the delegate afresh
      this.initialize();
    } else if (this.useSoftwareDelegate_) {
      this.softwareDelegate_.reset();
    } else {
      // finalize the old session
      if (this.session_ != null) {
        // for reseting: get the old digest to "finalize"
        try {
          // PKCS#11 allows only one digest operation per session, so a running one is ended and
          // its result discarded before digestInit is called again.
          this.session_.digestFinal();
        } catch (TokenException ex) {
          // Always initialize a new pkcs11 operation in field session_,
          // so just ignore this error;
        }
      }

      // (re)initialize the new session
      try {
        this.initializePkcs11Operation();
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: " + ex.toString());
      }
    } // else initialized with software delegate
  }

  /**
   * Updates the digest with the specified byte.
   * 
   * @param input
   *          the byte with which to update the digest.
   */
  protected void engineUpdate(byte input) {
    if (!this.initialized_) {
      this.initialize();
    }

    if (this.useSoftwareDelegate_) {
      this.softwareDelegate_.update(input);
    } else {
      // After a digest or a failed update the session was released, so the next update starts a
      // fresh token operation.
      if (!this.pkcs11OperationInitialized_) {
        try {
          this.initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: " + ex.toString());
        }
      }

      // The token API takes whole arrays, so a single byte is wrapped in a one-element array.
      byte[] data = new byte[1];
      data[0] = input;
      try {
        this.session_.digestUpdate(data);
      } catch (TokenException ex) {
        // A failed update ends the operation and frees the session; the next update starts over
        // from empty input.
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    }
  }

  /**
   * Updates the digest, using the specified array of bytes, starting at the
   * specified offset.
   * 
   * @param data
   *          the array of bytes with which to update the digest.
   * @param offset
   *          the offset where to start getting the data.
   * @param length
   *          the length of the data.
   */
  protected void engineUpdate(byte[] data, int offset, int length) {    
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    
    // Only the upper bound is checked; a negative offset or length fails later in
    // System.arraycopy.
    if ((offset + length) > data.length) {
      throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    }

    if (!this.initialized_) {
      this.initialize();
    }

    if (this.useSoftwareDelegate_) {
      this.softwareDelegate_.update(data, offset, length);
    } else {
      if (!this.pkcs11OperationInitialized_) {
        try {
          this.initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: " + ex.toString());
        }
      }

      byte[] dataToUse = null;
      // do we have to create a sub-array of data to use for updating?
      if ((offset == 0) && (length == data.length)) {
        dataToUse = data;
      } else {
        dataToUse = new byte[length];
        System.arraycopy(data, offset, dataToUse, 0, length);
      }
      try {
        this.session_.digestUpdate(dataToUse);
      } catch (TokenException ex) {
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    }
  }

  /**
   * Called when this digest engine is not used anymore.
   * 
   * @throws Throwable
   */
  protected void finalize() throws Throwable {
    // tokenManager_ is set whenever session_ is set, since sessions are only obtained through it.
    if (session_ != null) {      
      try {
        // end a running digest, so the session goes back to the pool idle
        this.session_.digestFinal();
      } catch (TokenException ex) {
        // none was running
      }
      this.tokenManager_.disposeSession(this.session_);
    }

    super.finalize();
  }

  /**
   * Performs the final operations of the PKCS#11 digest.
   */
  protected void finalizePkcs11Operation() {
    // The flag is cleared first, so the next update starts a new operation even if disposing the
    // session throws.
    this.pkcs11OperationInitialized_ = false;
    this.tokenManager_.disposeSession(this.session_);
    this.session_ = null;
  }
  
  /**
   * Returns the token manager of this engine. May be <CODE>null</CODE>, if not
   * used with a token manager.
   * 
   * @return the used token manager or <CODE>null</CODE> if not yet set or not
   *         available in this context.
   */
  public TokenManager getTokenManager() {
    return this.tokenManager_;
  }

  /**
   * Returns the MechanismInfos (as an array) for each used Mechanism.
   * 
   * @return the MechanismInfos
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // if overwritten by subclasses and we get here, then just
    // leave as default
    if (this.usedMechanismInfos_ == null) {
      // The default feature set only requires that the mechanism can digest; subclasses may supply
      // stricter sets.
      MechanismInfo mi = new MechanismInfo();
      mi.setDigest(true);
      
      this.usedMechanismInfos_ = new MechanismInfo[][] {
        new MechanismInfo[] {mi}
      };
    }
    return this.usedMechanismInfos_;
  }

  /**
   * For checking if a token can use this PKCS#11 engine, we have to know the
   * used PKCS#11 mechanisms. This mechanisms are returned by this method.
   * 
   * @return the PKCS#11 mechanisms used by this engine.
   */
  protected Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null) {
      // One entry, matching the single MechanismInfo row of getUsedMechanismFeatures; both arrays
      // are indexed in parallel.
      this.usedMechanisms_ = new Mechanism[] { this.mechanism_ };
    }
    return this.usedMechanisms_;
  }

  /**
   * Initialize this message digest: get correct token, start a session and
   * initialize the PKCS#11 operation.
   */
  protected void initialize() {
    // The cast assumes this engine was obtained from the IAIKPkcs11 provider; any other provider
    // raises ClassCastException.
    IAIKPkcs11 provider = (IAIKPkcs11) this.getProvider();
    // a token manager set through setTokenManager is kept
    if (this.tokenManager_ == null) {
      this.tokenManager_ = provider.getTokenManager();
    }
    try {
      if (this.isSupportedBy(this.tokenManager_)) {
        this.initializePkcs11Operation();
        this.useSoftwareDelegate_ = false;
      } else {
        // Without token support, failing is the only alternative to a software delegate.
        if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
          throw new IAIKPkcs11Exception("Software delegation is disabled and the current token does not support: "
              + this.mechanism_.toString());
        }
        this.initializeSoftwareDelegate();
        this.useSoftwareDelegate_ = true;
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: " + ex.toString());
    }
    // Only set after success, so a failed setup is retried on the next call.
    this.initialized_ = true;
  }

  /**
   * Extra method to allow subclasses better method overriding.
   * 
   * @throws TokenException
   *           if a problem occurs in the communication with the token.
   */
  protected void initializePkcs11Operation() throws TokenException {
    // The session must exist and be authorized before digestInit.
    this.initializeSession();
    this.session_.digestInit(this.mechanism_);
    this.pkcs11OperationInitialized_ = true;
  }
  
  /**
   * Initializes the <CODE>session_</CODE> field for the PKCS#11 operation in
   * <CODE>initializePkcs11Operation</CODE>. This is in a separate method for
   * easier overriding in subclasses.
   * 
   * @throws TokenException
   *           if a problem occurs in the communication with the token.
   */
  protected void initializeSession() throws TokenException {
    if (this.session_ == null) {
      // An existing session is kept, so a reset reuses it instead of asking for a new one.
      this.session_ = this.tokenManager_.getSession(false);
    }
    
    // no key user or callback  
    this.tokenManager_.makeAuthorizedSession(this.session_, null);    
  }

  /**
   * Initializes the software delegate for this message digest. Used by classes
   * implementing this abstract class, when the token does not support this
   * hashing algorithm.
   */
  protected void initializeSoftwareDelegate() {
    DelegateProvider delegateProv = null;
    // A per-provider delegate is preferred; the global one is a fallback when no token manager
    // exists.
    if (this.tokenManager_ != null) {
      delegateProv = this.tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProv = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithm = this.getAlgorithm();

    this.softwareDelegate_ = delegateProv.getMessageDigest(algorithm);
    // A missing delegate is reported as an exception, not by returning null later from digest.
    if (this.softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate message digest engine for " + algorithm);
    }
  }

  /**
   * Checks if the specified token supports al operations for this engine.
   * 
   * @param tokenManager
   *          the token manager holding the used token.
   * @return true, if this engine can use the <CODE>tokenManagers</CODE>
   *         token, false otherwise.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean result = false;

    // Token errors count as "not supported", so initialize falls back to software delegation if
    // that is enabled.
    try {
      result = tokenManager.isMechanismFeatureSupported(this.getUsedMechanisms(), this.getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // just ignore and result is false
    }

    return result;
  }

  /**
   * Sets the token manager for this engine.
   * 
   * @param tokenManager
   *          the token manager to set.
   */
  public void setTokenManager(TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }

    this.tokenManager_ = tokenManager;

    // Setting a manager triggers setup at once, on that manager's token.
    if (!this.initialized_) {
      this.initialize();
    }
  }

}
