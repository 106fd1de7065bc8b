package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * This class represents the key factory engine classes implemented by the PKCS#11 IAIK Provider.<br/>
 * It is the super class for all of the provider's implementations of KeyFactorySpi.
 *
 */
public abstract class PKCS11KeyFactory extends KeyFactorySpi implements PKCS11EngineClass {

    /**
     * This flag determines whether debug messages are printed to the standard output.
     */
    private static final boolean DEBUG = false;

    /**
     * The version number of generated PKCS#8 keys.
     */
    public static final int PKCS8_VERSION = 0;

    /**
     * The token manager to which this engine is bound.
     */
    protected TokenManager tokenManager_;


    /**
     * The session used for PKCS#11 operations.
     */
    protected Session session_;

    /**
     * A flag determining whether a PKCS#11 operation is initialized.<br/>
     * Initialized in this case means, that the object member session_ is set up and ready.
     */
    protected boolean pkcs11OperationInitialized_;

    /**
     * The current PKCS#11 key spec which has been supplied by a JCA/JCE client program.
     */
    protected PKCS11KeySpec pkcs11KeySpec_;

    /**
     * The registered software delegate engine for performing software-based key factory operations.
     */
    protected KeyFactory softwareDelegate_;

    /**
     * Generates a private key object from the provided key specification (key material).<br/>
     * This is the JCA interface, and it may be called directly by clients.<br/>
     * If the given key spec is an object of java.security.KeySpec, this method
     * conforms with the default behavior expected by JCA clients.<br/>
     * <br/>
     * If the given key spec is an object of iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec, this method
     * is performed in a PKCS#11 based manner.
     *
     * @param keySpec
     *          The key specification holding the needed attributes.
     *
     * @return The new key object.
     *
     * @exception InvalidKeySpecException
     *              If either the encoding of the given key specification is not correct
     *              or if an exception from the PKCS#11 runtime indicates that the key
     *              object could not be created.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // Determine whether the key spec is of the given type and call the appropriate factory method.
        PrivateKey privateKey;
        // Only a PKCS11KeySpec leads to an object on the token. All other specs are handled wholly
        // in software by the delegate.
        if (keySpec instanceof PKCS11KeySpec) {
            privateKey = pkcs11GeneratePrivate(keySpec);
        } else {
            // The delegate is created lazily, once, and reused by every later software call.
            if (softwareDelegate_ == null) { // Retrieve software delegate engine.
                initializeSoftwareDelegate();
            }
            privateKey = softwareDelegate_.generatePrivate(keySpec);
        }

        return privateKey;
    }

    /**
     * Generates a public key object from the provided key specification (key material).<br/>
     * This is the JCA interface, and it may be called directly by clients.<br/>
     * If the given key spec is an object of java.security.KeySpec, this method
     * conforms with the default behavior expected by JCA clients.<br/>
     * <br/>
     * If the given key spec is an object of iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec, this method
     * is performed in a PKCS#11 based manner.
     *
     * @param keySpec
     *          The key specification holding the needed attributes.
     *
     * @return The new key object.
     *
     * @exception InvalidKeySpecException
     *              If either the encoding of the given key specification is not correct
     *              or if an exception from the PKCS#11 runtime indicates that the key
     *              object could not be created.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // Determine whether the key spec is of the given type and call the appropriate factory method.
        PublicKey publicKey;
        if (keySpec instanceof PKCS11KeySpec) {
            publicKey = pkcs11GeneratePublic(keySpec);
        } else {
            if (softwareDelegate_ == null) { // Retrieve software delegate engine.
                initializeSoftwareDelegate();
            }
            publicKey = softwareDelegate_.generatePublic(keySpec);
        }

        return publicKey;
    }

    /**
     * Converts a key object of unknown type into a key specification.<br/>
     * This is the JCA interface, and it may be called directly by clients.<br/>
     * If the given key is an object of iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key,
     * this method is performed in a PKCS#11 based manner.
     *
     * @param key
     *          The key object.
     * @param keySpecClass
     *          Requested type of KeySpec.
     *
     * @return The new key specification.
     *
     * @exception InvalidKeySpecException
     *              If either the key could not be encoded in the requested key
     *              specification or if an exception from the PKCS#11 runtime
     *              indicates that the key specification could not be created.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
        // Determine whether the key is of the required type and call the appropriate factory method.
        KeySpec keySpec;
        // The dispatch here depends on the key type, not on the requested spec class.
        if (key instanceof IAIKPKCS11Key) {
            keySpec = pkcs11GetKeySpec(key, keySpecClass);
        } else {
            if (softwareDelegate_ == null) { // Retrieve software delegate engine.
                initializeSoftwareDelegate();
            }
            keySpec = softwareDelegate_.getKeySpec(key, keySpecClass);
        }

        return keySpec;
    }

    /**
     * Translates a key object, possibly from another provider, into a corresponding key object for this factory.<br/>
     * This is the JCA interface, and it may be called directly by clients.<br/>
     * If the given key is an object of iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key,
     * this method is performed in a PKCS#11 based manner.
     *
     * @param key
     *          The key object.
     *
     * @return The new key object.
     *
     * @exception InvalidKeyException
     *              If either the key encoding could not be parsed or if an exception from
     *              the PKCS#11 runtime indicates that the key object could not be created.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Determine whether the key is of the required type and call the appropriate factory method.
        Key translatedKey;
        if (key instanceof IAIKPKCS11Key) {
            translatedKey = pkcs11TranslateKey(key);
        } else {
            if (softwareDelegate_ == null) { // Retrieve software delegate engine.
                initializeSoftwareDelegate();
            }
            translatedKey = softwareDelegate_.translateKey(key);
        }

        return translatedKey;
    }

    /**
     * Finalization method for dangling PKCS#11 sessions.
     *
     * @exception Throwable
     *              If an exception/error occurred inside method.
     */
    protected void finalize() throws Throwable {
        // Close the PKCS#11 session.
        if (this.session_ != null) {
            // Sessions handed over to session-only keys were set to null first, so they are not
            // disposed here.
            this.tokenManager_.disposeSession(this.session_);
        }

        super.finalize();
    }

    /**
     * Method for closing previously initialized PKCS#11 operation.
     * If a PKCS#11 session is used in this operation, it is closed in this method.
     */
    protected void finalizePkcs11Operation() {
        // Close the initialized operation and the PKCS#11 session.
        this.pkcs11OperationInitialized_ = false;
        // Called after a token object is created or after an error, and it assumes tokenManager_
        // has been set by initializeSession.
        this.tokenManager_.disposeSession(this.session_);
        this.session_ = null;
    }

    /**
     * Gets the algorithm name of the corresponding delegate key factory engine.
     *
     * @return The algorithm name of the delegate key factory engine.
     */
    protected abstract String getSoftwareDelegateAlgorithm();

    /**
     * Preparatory method for PKCS#11 operations, which need a PKCS#11 session or use
     * other mechanisms defined by the PKCS#11 specification than the object functions.
     */
    protected void initializePkcs11Operation() {
        // Initializes a PKCS#11 session.
        this.initializeSession();
        // The flag is set only if initializeSession did not throw.
        this.pkcs11OperationInitialized_ = true;
    }

    /**
     * Gets a PKCS#11 session for key factory operations.
     */
    protected void initializeSession() {
        if (this.pkcs11KeySpec_ != null) {
            // Check whether the registered session needed for this KeyFactory instance is appropriate.
            try {
                // A held session of another token manager, or one that does not fit the spec, goes
                // back to the token manager it came from.
                if ((this.session_ != null) && ((this.tokenManager_ != this.pkcs11KeySpec_.getTokenManager())
                        || !this.isSessionAppropriate(this.session_, this.pkcs11KeySpec_))) {
                    this.finalizePkcs11Operation();
                }
                // The token manager is taken from each new spec, so one factory instance can serve
                // different tokens in turn.
                this.tokenManager_ = this.pkcs11KeySpec_.getTokenManager();
                if (!this.isSessionAppropriate(this.session_, this.pkcs11KeySpec_)) {
                    // A session that does not fit was given back above, so a new one is opened.
                    if (this.session_ == null) { // Get a valid session if none is present.
                        // A read-only session is requested when the spec asks for one, otherwise a
                        // read-write session.
                        this.session_ = this.pkcs11KeySpec_.isUseROSession()
                                ? this.tokenManager_.getSession(false)
                                : this.tokenManager_.getSession(true);
                    }
                    // Authorize the session as a user, if necessary.
                    if (this.pkcs11KeySpec_.isUseUserSession()) {
                        // A null PIN is passed here.
                        this.tokenManager_.makeAuthorizedSession(this.session_, null);
                    }
                }
            } catch (TokenException ex) {
                // Token errors surface as the provider's exception, not as
                // InvalidKeySpecException.
                throw new IAIKPkcs11Exception(ex.toString());
            } // try
        } else {
            throw new IAIKPkcs11Exception("Key factory is not initialized properly. The key spec is not set appropriately.");
        } // if
    }

    /**
     * Initializes the software delegate.
     *
     * @see #softwareDelegate_
     */
    protected void initializeSoftwareDelegate() {
        // Get the delegate provider and ask that for the delegate key factory engine implementation.
        DelegateProvider delegateProvider;

        // Select the appropriate delegate provider.
        if (this.tokenManager_ != null) {
            // Uses the delegate of the token's provider once a token manager is known, otherwise
            // the global delegate. Before any PKCS#11 call, therefore, only the global delegate
            // can be used.
            delegateProvider = this.tokenManager_.getProvider().getDelegateProvider();
        } else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }

        String delegateAlgorithm = this.getSoftwareDelegateAlgorithm();
        this.softwareDelegate_ = delegateProvider.getKeyFactory(delegateAlgorithm);

        // If the software delegate provider could not handle this algorithm either, throw fatal error.
        if (this.softwareDelegate_ == null) {
            // Fails if the delegate does not support the algorithm, so a JCA call never continues
            // without a delegate.
            throw new IAIKPkcs11Exception("Could not get delegate key factory engine for "
                    + delegateAlgorithm);
        } // if
    }

    /**
     * Checks a provided session against a KeySpec to be used for PKCS#11 operations whether the session is appropriate.
     *
     * @param session
     *          The session.
     * @param keySpec
     *          The key spec.
     *
     * @exception TokenException
     *              If the PKCS#11 module did not return a correct value for the desired attribute or if an error occurred.
     *
     * @return <code>true</code> if the currently registered session can be
     *         used for the operation. <code>false</code> otherwise.
     */
    protected boolean isSessionAppropriate(Session session, PKCS11KeySpec keySpec) throws TokenException {
        // A null session or a null key spec is never appropriate.
        if ((session == null) || (keySpec == null)) {
            return false;
        }

        // Retrieve the session state.
        SessionInfo sessionInfo = session.getSessionInfo();
        Token token = session.getToken();
        State sessionState = sessionInfo.getState();

        // Determine whether the operational state of the session and the key
        // spec requirements match.
        boolean isUserState = sessionState.equals(State.RO_USER_FUNCTIONS)
                || sessionState.equals(State.RW_USER_FUNCTIONS);

        // Appropriate only if all three hold: same token as the manager, read-write state matching
        // the read-only request, and user-login state matching the user-session request.
        boolean sessionAppropriate = token.equals(tokenManager_.getToken());
        // For example, a read-write session with isUseROSession false gives true != false, which
        // holds.
        sessionAppropriate &= sessionInfo.isRwSession() != keySpec.isUseROSession();
        sessionAppropriate &= isUserState == keySpec.isUseUserSession();

        return sessionAppropriate;
    }

    /*
     *                          PKCS#11 operation methods
     */

    public boolean isSupportedBy(TokenManager tokenManager) {
        // Every token manager is reported as supported, whatever the token.
        return true;
    }

    /**
     * PKCS#11-specific implementation of the factory method to generate private keys.<br/>
     * Use this method in the case you want to invoke a PKCS#11-based
     * private key generation.
     *
     * @param keySpec
     *          The key specification holding the needed attributes.
     *
     * @return The key object on the successfully created PKCS#11 key object instance.
     *
     * @exception InvalidKeySpecException
     *              If either the encoding of the given key specification is not
     *              correct or if an exception from the PKCS#11 runtime indicates
     *              that the key could not be created.
     * @exception IllegalArgumentException
     *              If the given key specification is not of the correct implementation.
     * @exception NullPointerException
     *              If the given key specification is <code>null</code>.
     */
    protected abstract PrivateKey pkcs11GeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException;

    /**
     * PKCS#11-specific implementation of the factory method to generate public keys.<br/>
     * Use this method in the case you want to invoke a PKCS#11-based
     * public key generation.
     *
     * @param keySpec
     *          The key specification holding the needed attributes.
     *
     * @return The key object on the successfully created PKCS#11 key object instance.
     *
     * @exception InvalidKeySpecException
     *              If either the encoding of the given key specification is not
     *              correct or if an exception from the PKCS#11 runtime indicates
     *              that the key could not be created.
     * @exception IllegalArgumentException
     *              If the given key specification is not of the correct implementation.
     * @exception NullPointerException
     *              If the given key specification is <code>null</code>.
     */
    protected abstract PublicKey pkcs11GeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException;

    /**
     * Converts a key object of unknown type into a key specification.<br/>
     * This is an internal callback method.<br/>
     * Do not call this method directly but use the implemented equivalent
     * key factory method of the <code>java.security.KeyFactory</code> class instead.
     *
     * @param key
     *          The key object.
     * @param keySpecClass
     *          Requested type of KeySpec.
     *
     * @return The new key specification.
     *
     * @exception InvalidKeySpecException
     *              If either the encoding of the given key specification is not correct
     *              or if an exception from the PKCS#11 runtime indicates that the key
     *              specification could not be created.
     * @exception NullPointerException
     *              If the given key or keySpecClass is <code>null</code>.
     */
    protected abstract KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass)
            throws InvalidKeySpecException;

    /**
     * PKCS#11-specific implementation of the key translation.<br/>
     * This is an internal callback method.<br/>
     * Do not call this method directly but use the implemented equivalent
     * key factory method of the <code>java.security.KeyFactory</code> class instead.
     *
     * @param key
     *          The key object.
     *
     * @return The new key object.
     *
     * @exception InvalidKeyException
     *              If either the encoding of the given key is not
     *              correct or if an exception from the PKCS#11 runtime indicates
     *              that the key object could not be created.
     * @exception NullPointerException
     *              If the given key is <code>null</code>.
     */
    protected abstract Key pkcs11TranslateKey(Key key) throws InvalidKeyException;

}
