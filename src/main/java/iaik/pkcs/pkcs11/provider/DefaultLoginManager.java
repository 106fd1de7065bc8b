package iaik.pkcs.pkcs11.provider;

import iaik.apps.util.passphrase.NewPassphrasePrompt;
import iaik.apps.util.passphrase.PassphrasePrompt;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <h5>Configuration properties and their fallback values</h5>
 *
 * <pre>
 * NUMBER_OF_USER_LOGIN_RETRIES -&gt; 3
 * DEFAULT_PROMPT_DIALOG -&gt; iaik.apps.util.passphrase.PassphraseDialog
 * DEFAULT_CHANGE_DIALOG -&gt; iaik.apps.util.passphrase.NewPassphraseFrameDialog
 * DEFAULT_NEW_PROMPT_MESSAGE_PREFIX -&gt; Please enter new User-PIN for this token
 * DEFAULT_PROMPT_MESSAGE_PREFIX -&gt; Please enter User-PIN for this token
 * PIN_FINAL_TRY_WARNING -&gt; Warning! The token reported that this will be the final try before the PIN gets blocked.
 * WRONG_PIN_WARNING -&gt; Wrong PIN! You have $(TRIALS_LEFT) trials left.
 * INVALID_NEW_PIN_WARNING -&gt; The entered new PIN is invalid.
 * NEW_PIN_LENGTH_WARNING -&gt; The length of the new PIN is invalid.
 * USE_PROTECTED_AUTHENTICATION_PATH -&gt; true
 * FORCE_PROTECTED_AUTHENTICATION_PATH -&gt; false
 * </pre>
 */
public class DefaultLoginManager implements LoginManager {

  /** debug flag. */
  private static final boolean DEBUG = false;

  /** resource path of the default configuration properties used by the LoginManager. */
  protected static final String DEFAULT_CONFIGURATION_PROPERTIES = 
    "iaik/pkcs/pkcs11/provider/DefaultLoginManager.properties";

  /** key for property in default configuration specifying the default user PIN
      entry dialog to be used. */
  protected static final String DEFAULT_PROMPT_DIALOG = "DEFAULT_PROMPT_DIALOG";

  /** key for property in default configuration specifying the default change PIN dialog to be
    used. */
  protected static final String DEFAULT_CHANGE_DIALOG = "DEFAULT_CHANGE_DIALOG";

  /** key for property in default configuration specifying the default new PIN message prefix. */
  protected static final String DEFAULT_NEW_PROMPT_MESSAGE_PREFIX = "DEFAULT_NEW_PROMPT_MESSAGE_PREFIX";

  /** key for property in default configuration
      specifying the default PIN message prefix. */
  protected static final String DEFAULT_PROMPT_MESSAGE_PREFIX = "DEFAULT_PROMPT_MESSAGE_PREFIX";

  /** Key for property in default configuration
      of the message prefix used for a user PIN entry warning. */
  protected static final String WRONG_PIN_WARNING = "WRONG_PIN_WARNING";

  /** Key for property in default configuration of the message prefix used for a user PIN entry
      warning for the final try before the PIN gets blocked. */
  protected static final String PIN_FINAL_TRY_WARNING = "PIN_FINAL_TRY_WARNING";

  /** keyword for the number of trials left. */
  protected static final String KEY_WORD_TRIALS_LEFT = "$(TRIALS_LEFT)";

  /** keyword for the token label. */
  protected static final String KEY_WORD_TOKEN_LABEL = "$(TOKEN_LABEL)";

  /** key for property specifying the number of retries for a user PIN entry. */
  protected static final String NUMBER_OF_USER_LOGIN_RETRIES = "NUMBER_OF_USER_LOGIN_RETRIES";

  /** key for the message used when an invalid new PIN was entered. */
  protected static final String INVALID_NEW_PIN_WARNING = "INVALID_NEW_PIN_WARNING";

  /** key for the message used when the length of the entered new PIN is invalid. */
  protected static final String NEW_PIN_LENGTH_WARNING = "NEW_PIN_LENGTH_WARNING";

  /** key for property specifying whether a protected authentication path should be used
      if the token provides one. */
  protected static final String USE_PROTECTED_AUTHENTICATION_PATH = "USE_PROTECTED_AUTHENTICATION_PATH";

  /** key for property specifying whether a protected authentication path must always be used,
      i.e., entering the PIN via a PIN pad on the token. */
  protected static final String FORCE_PROTECTED_AUTHENTICATION_PATH = "FORCE_PROTECTED_AUTHENTICATION_PATH";

  /** Line separator used in messages. */
  protected static String LINE_SEPARATOR = Constants.LINE_SEPARATOR;

  /** The (default) configuration properties used by the LoginManager. */
  protected static Properties defaultConfiguration_;

  // initialize default configuration properties.
  static {
    try {
      // The configuration is loaded once per class, from the class path; an IOException leaves
      // defaultConfiguration_ null, so instances then depend only on the fallback values written
      // into each getter.
      InputStream in = DefaultLoginManager.class.getClassLoader()
          .getResource(DEFAULT_CONFIGURATION_PROPERTIES).openStream();
      
      Properties properties = new Properties();

      properties.load(in);
      in.close();
      defaultConfiguration_ = properties;
    } catch (IOException ex) {
      IAIKPkcs11.errorStream_.println("Could not load DefaultLoginManager configuration properties.");
      ex.printStackTrace(IAIKPkcs11.errorStream_);

      defaultConfiguration_ = null;
    }
  }

  /** The properties containing the constants for this LoginManager. */
  protected Properties properties_ = new Properties(defaultConfiguration_);

  /** The prompt for the user PIN entry. */
  protected PassphrasePrompt passphrasePrompt_;

  /** The prompt for the user PIN (change entry). */
  protected NewPassphrasePrompt passphraseChangePrompt_;

  /**
   * Create a new DefaultLoginManager using the default configuration.
   */
  public DefaultLoginManager() {
    this(null);
  }

  /**
   * Create a new DefaultLoginManager with the given configuration properties.
   *
   * @param   properties the configuration properties. If null the default configuration is used.
   */
  public DefaultLoginManager(Properties properties) {
    if (properties != null) {
      // Given entries are layered over the defaults rather than replacing them, so a partial
      // configuration keeps the default values for every key it leaves out.
      this.properties_.putAll(properties);
    }
  }

  /**
   * Get the border number of times the user can try to enter the PIN before giving up.
   *
   * @return the border number of times the user can try to enter the PIN before giving up
   *         (at least one).
   */
  public int getNumberOfLoginRetries() {
    // The configured value is clamped to at least one, so every retry loop runs at least once,
    // e.g. "0" or "-2" gives 1 and "5" gives 5. A non-numeric value throws NumberFormatException
    // from here.
    return java.lang.Math.max(
        Integer.parseInt(properties_.getProperty(NUMBER_OF_USER_LOGIN_RETRIES, "3")), 1);
  }

  /**
   * Get the passphrase prompt used in the <code>setUserPIN</code> method,
   * to get a new PIN from the user.
   *
   * @return the passphrase change prompt.
   */
  public iaik.apps.util.passphrase.NewPassphrasePrompt getPassphraseChangePrompt() {
    // The prompt is created lazily from the configured class name and then cached, so changing
    // DEFAULT_CHANGE_DIALOG later has no effect once a prompt exists or was set.
    if (passphraseChangePrompt_ == null) {
      String prompt = properties_.getProperty(DEFAULT_CHANGE_DIALOG,
          "iaik.apps.util.passphrase.NewPassphraseFrameDialog");
      try {
        passphraseChangePrompt_ = (iaik.apps.util.passphrase.NewPassphrasePrompt) Class.forName(prompt)
            .newInstance();
      } catch (Exception ex) {
        // A class that cannot be loaded or instantiated is reported to the caller, who would
        // otherwise get no prompt to ask with.
        throw new IAIKPkcs11Exception("Could not create the PIN change dialog " + prompt + ": " + ex);
      }
    }
    return passphraseChangePrompt_;
  }

  /**
   * Get the passphrase prompt used in the <code>loginUser</code> method,
   * to get the PIN from the user.
   *
   * @return the passphrase prompt.
   */
  public iaik.apps.util.passphrase.PassphrasePrompt getPassphrasePrompt() {
    // The prompt is created lazily from the configured class name and cached, as for the change
    // prompt.
    if (passphrasePrompt_ == null) {
      String prompt = properties_.getProperty(DEFAULT_PROMPT_DIALOG,
          "iaik.apps.util.passphrase.PassphraseDialog");
      try {
        passphrasePrompt_ = (iaik.apps.util.passphrase.PassphrasePrompt) Class.forName(prompt)
            .newInstance();
      } catch (Exception ex) {
        // As for the change prompt, a failure is reported to the caller.
        throw new IAIKPkcs11Exception("Could not create the PIN dialog " + prompt + ": " + ex);
      }
    }
    return passphrasePrompt_;
  }

  /**
   * Get the properties determining the behavior of this LoginManager.
   *
   * @return the configuration properties.
   */
  public Properties getProperties() {
    return this.properties_;
  }

  /**
   * Checks whether to always require the protected authentication path to be used.
   * If <b>true</b>, protected authentication paths, e.g. authentication via a PIN pad on the token,
   * will always be used. Else behavior depends on the <code>isUseProtectedAuthenticationPath</code> flag.
   *
   * @return whether always to require the use of protected authentication paths.
   *
   * @see    #isUseProtectedAuthenticationPath()
   */
  public boolean isForceProtectedAuthenticationPath() {
    // Any value other than "true" (case-insensitive) counts as false.
    return Boolean.valueOf(this.properties_.getProperty(
        FORCE_PROTECTED_AUTHENTICATION_PATH, "false")).booleanValue();
  }

  /**
   * Checks whether to use a protected authentication path, like a PIN pad on the token,
   * for a user PIN entry if the token provides one. Default is <b>true</b>.
   *
   * @return whether to use protected authentication paths in case of a user PIN entry.
   *
   * @see    #isForceProtectedAuthenticationPath()
   */
  public boolean isUseProtectedAuthenticationPath() {
    // A missing key counts as true, while any present value other than "true" counts as false.
    return Boolean.valueOf(this.properties_.getProperty(
        USE_PROTECTED_AUTHENTICATION_PATH, "true")).booleanValue();
  }

  /**
   * Login the user.
   *
   * @param  tokenManager the token manager.
   * @param  session      the session used to login the user. If <b>null</b> a session
   *                      is obtained from the token manager and disposed afterwards.
   * @param  pin          the PIN to be used. If <b>null</b> the PIN is requested
   *                      using the {@link #getPassphrasePrompt()}.
   *
   * @exception  TokenException if an error occurs querying informatiom from or
   *                            operating with the token.
   * @exception  IAIKPkcs11AuthenticationCanceledException if the authentication procedure was
   *                            canceled (e.g. the passphrase prompt was canceled by the user).
   * @exception  IAIKPkcs11AuthenticationException if an authentication specific error occurs.
   *
   * @see    #getNumberOfLoginRetries()
   * @see    #getPassphrasePrompt()
   */
  @Override
  public void loginUser(TokenManager tokenManager, Session session, char[] pin)
      throws TokenException, IAIKPkcs11AuthenticationCanceledException,
             IAIKPkcs11AuthenticationException {

    // check arguments
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    }

    boolean localSession = false;
    if (session == null) {
      session = tokenManager.getSession(false);
      localSession = true;
    }

    try {
      // A security officer session is logged out first, because a user login would fail while the
      // SO is logged in.
      State state = session.getSessionInfo().getState();
      if (state.equals(State.RW_SO_FUNCTIONS)) {
        session.logout();
      }

      TokenException tex = null;

      // only log in the user if he is not already logged in. we have to check here as it
      // is not correct just to catch a USER_ALREADY_LOGGED_IN (0x100) exception from the
      // login below since this would also be thrown, if a different user is logged in,
      // e.g., SO is logged in and we wish to log in the user.
      //
      if (state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS)) {
        // plain user is already logged in, nothing to do

      } // if (state.equals(RO_USER_FUNCTIONS) || state.equals(RW_USER_FUNCTIONS))
      else {
        // get maximum number of login retries (border) before giving up
        int numberOfTries = getNumberOfLoginRetries();
        TokenInfo tokenInfo = session.getToken().getTokenInfo();
        // When this holds, any pin argument is ignored and the token is asked to collect the PIN
        // itself.
        if (useNullPINs(tokenManager, session)) {
          // we are on a token having a protected authentication path.
          // so to be able to take advantage of it we have to ignore the pin supplied.
          // so as long as we have tries left try to login with null pin.

          for (; numberOfTries-- > 0; ) {
            try {
              // true: login as normal user
              session.login(true, null);
              break; // finish if login is successful
            } catch (PKCS11Exception ex) {
              // Only an incorrect PIN earns another try; any other token error ends the login at
              // once.
              if (ex.getErrorCode() != PKCS11Constants.CKR_PIN_INCORRECT) {
                throw new IAIKPkcs11AuthenticationException("Failed to login the user: " + ex.toString());
              }

              // user PIN incorrect => repeat login as long as numberOfTries > 0
            }
          }

        } else if (pin == null) {
          // no PIN was provided as an argument => so ask for one using the passhrase prompt

          // get the prompt to be used for asking for the PIN
          PassphrasePrompt prompt = getPassphrasePrompt();

          // set message
          String msg = properties_.getProperty(DEFAULT_PROMPT_MESSAGE_PREFIX,
              "Please enter User-PIN for this token");

          // Every occurrence of the token label keyword in the configured message is replaced, and
          // the two line separators leave room for a warning line placed in front of the message.
          msg = replaceKeyWord(msg + LINE_SEPARATOR + LINE_SEPARATOR, KEY_WORD_TOKEN_LABEL,
              tokenInfo.getLabel());
          prompt.setMessage(msg);
          prompt.setProtectedResourceInfo(tokenInfo);

          // prompt the user for the PIN as long as tries are left
          for (; numberOfTries-- > 0; ) {

            // Token info is read again on every pass, because the locked and final-try flags
            // change after each failed login.
            tokenInfo = session.getToken().getTokenInfo();
            if (tokenInfo.isUserPinLocked()) {
              throw new IAIKPkcs11AuthenticationException(
                  "Cannot login user, the user PIN is locked.");
            }
            // The warning replaces the current message, so a wrong-PIN notice from the previous
            // pass is not shown together with it.
            if (tokenInfo.isUserPinFinalTry()) {
              prompt.setMessage(replaceKeyWord(
                  properties_.getProperty(PIN_FINAL_TRY_WARNING,
                  "Warning! The token reported that this will be the final try before the PIN gets blocked.") +
                  LINE_SEPARATOR + msg, KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
            }

            // prompt for PIN
            pin = prompt.promptPassphrase();
            // A null result from the prompt means the user cancelled, which is reported as a
            // distinct exception rather than as a wrong PIN.
            if (pin == null) {
              throw new IAIKPkcs11AuthenticationCanceledException("User canceled PIN entry.");
            }

            // login with the entered user pin
            try {
              session.login(true, pin);
              break; // finish if the user pin is valid

            } catch (PKCS11Exception ex) {
              // The last error is kept so that the failure message after the loop can include it
              // when all tries are used up.
              tex = ex;

              if (ex.getErrorCode() != PKCS11Constants.CKR_PIN_INCORRECT) {
                throw ex;
              }

              // user PIN incorrect => repeat login as long as numberOfTries > 0

              // we still have tries left so set the message to indicate we have to try again.
              String prefix = properties_.getProperty(WRONG_PIN_WARNING,
                  "Wrong PIN! You have " + KEY_WORD_TRIALS_LEFT + " trials left.");
              // numberOfTries has already been decremented at this point, so it shows the tries
              // remaining, e.g. with 3 tries the first wrong PIN reports 2 left.
              prefix = replaceKeyWord(prefix, KEY_WORD_TRIALS_LEFT, String.valueOf(numberOfTries));
              prompt.setMessage(replaceKeyWord(prefix + LINE_SEPARATOR + msg,
                  KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
            }
          }

        } else { // !(pin==null)

          // login with the provided user pin
          try {
            // A PIN passed in by the caller gets exactly one attempt, with no retries.
            session.login(true, pin);
          } catch (PKCS11Exception ex) {
            // An incorrect PIN is turned into an authentication exception, while other token
            // errors propagate unchanged.
            if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
              throw new IAIKPkcs11AuthenticationException(
                  "PIN Incorrect. Failed to login the user: " + ex.toString());
            }
            throw ex;
          }
        }
      } // else part of if (state.equals(RO_USER_FUNCTIONS) || state.equals(RW_USER_FUNCTIONS)) {

      // The state is read again so that exhausted retries in either loop, which end without an
      // exception, are still reported as a failed login.
      state = session.getSessionInfo().getState();
      if (!(state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS))) {
        String msg;
        if (tex != null) {
          msg = "Failed to login the user: " + tex.toString();
        } else {
          msg = "Failed to login the user.";
        }
        throw new IAIKPkcs11AuthenticationException(msg);
      }

    } finally {
      // Only a session obtained here is disposed; a session passed in by the caller stays open and
      // remains owned by the caller.
      if (localSession) {
        tokenManager.disposeSession(session);
      }
    }

  }

  /**
   * Logout.
   *
   * @param  tokenManager the token manager.
   * @param  session      the session used to logout. If <b>null</b> a session
   *                      is obtained from the token manager and disposed afterwards.
   *
   * @exception  TokenException if an error occurs querying informatiom from or
   *                            operating with the token.
   */
  @Override
  public void logout(TokenManager tokenManager, Session session) throws TokenException {
    boolean localSession = false;
    if (session == null) {
      // Unlike loginUser, the session here is requested with true.
      session = tokenManager.getSession(true);
      localSession = true;
    }

    try {
      session.logout();
    } finally {
      if (localSession) {
        tokenManager.disposeSession(session);
      }
    }
  }

  /**
   * Replace the given keyword in the specified string with the given replacement.
   *
   * @param  string the string.
   * @param  keyWord the keyword to be replaced.
   * @param  replacement the replacement.
   *
   * @return the given string with the replacement value inserted.
   */
  protected String replaceKeyWord(String string, String keyWord, String replacement) {
    String result = string;
    int index = 0;

    // Every occurrence is replaced, e.g. "Wrong PIN! You have $(TRIALS_LEFT) trials left." with
    // "2" gives "Wrong PIN! You have 2 trials left.". The search resumes at the start of the
    // inserted replacement.
    while ((index = result.indexOf(keyWord, index)) >= 0) {
      result = result.substring(0, index) + replacement + result.substring(index + keyWord.length());
    }

    return result;
  }

  /**
   * Selects whether to always require the protected authentication path.
   *
   * @param  forceProtectedAuthenticationPath if <b>true</b> protected authentication path
   *                                          will always be used, ignoring the PIN argument.
   * @see    #isForceProtectedAuthenticationPath()
   */
  public void setForceProtectedAuthenticationPath(boolean forceProtectedAuthenticationPath) {
    this.properties_.setProperty(FORCE_PROTECTED_AUTHENTICATION_PATH,
        String.valueOf(forceProtectedAuthenticationPath));
  }

  /**
   * Selects the border number of times the user can try to enter the PIN before giving up.
   *
   * @param  numberOfRetries the border number of times the user can try to enter the PIN before giving up.
   *                         This value is alway at least one, even if <code>numberOfRetries</code>
   *                         is set to 0 or less.
   */
  public void setNumberOfLoginRetries(int numberOfRetries)  {
    // The stored value is clamped to at least one, matching the clamp applied when the value is
    // read.
    numberOfRetries = java.lang.Math.max(numberOfRetries, 1);
    properties_.setProperty(NUMBER_OF_USER_LOGIN_RETRIES, String.valueOf(numberOfRetries));
  }

  /**
   * Set the passphrase prompt used in the change PIN method ({@link #setUserPIN}),
   * to get a new PIN from the user.
   *
   * @param passphraseChangePrompt the new change PIN prompt.
   */
  public void setPassphraseChangePrompt(NewPassphrasePrompt passphraseChangePrompt) {
    this.passphraseChangePrompt_ = passphraseChangePrompt;
  }

  /**
   * Set the passphrase prompt used in the login PIN method ({@link #loginUser}),
   * to get the PIN from the user.
   *
   * @param passphrasePrompt the new passphrase prompt.
   */
  public void setPassphrasePrompt(PassphrasePrompt passphrasePrompt) {
    this.passphrasePrompt_ = passphrasePrompt;
  }

  /**
   * The properties determining the behaviour of this LoginManager.
   * If <b>null</b> the default configuration properties are used.
   *
   * @see #getProperties
   */
  public void setProperties(Properties properties) {
    // A non-null argument replaces the whole configuration, so keys missing from it fall back only
    // to the defaults written into the getters. Null restores a copy of the class defaults, so
    // later changes do not alter the shared object.
    this.properties_ = (properties != null) ? properties : (Properties) defaultConfiguration_.clone();
  }

  /**
   * Selects whether a protected authentication path, like a PIN pad on the token,
   * shall be used for a user PIN entry if the token provides one.
   *
   * @param  useProtectedAuthenticationPath if <b>true</b> a protected authentication path
   *                                        will be used if the token provides one.
   *
   * @see    #isUseProtectedAuthenticationPath()
   */
  public void setUseProtectedAuthenticationPath(boolean useProtectedAuthenticationPath) {
    this.properties_.setProperty(USE_PROTECTED_AUTHENTICATION_PATH,
        String.valueOf(useProtectedAuthenticationPath));
  }

  /**
   * Change the user PIN value.
   *
   * @param  tokenManager the token manager.
   * @param  session      the session used to set the user PIN. If <b>null</b> a session
   *                      is obtained from the token manager and disposed afterwards.
   * @param  oldPIN       the old PIN to be used. If <b>null</b> it is requested from the user
   *                      via a prompt.
   * @param  newPIN       the new PIN to be used. If <b>null</b> it is requested from the user
   *                      via the {@link #getPassphraseChangePrompt()}.
   *
   * @exception  TokenException if an error occurs retrieving informatiom from or
   *                            operating with the token.
   * @exception  IAIKPkcs11AuthenticationCanceledException if the authentication procedure was
   *                            canceled (e.g. the passphrase prompt was canceled by the user).
   * @exception  IAIKPkcs11AuthenticationException if an authentication specific error occurs.
   *
   * @see    #setNumberOfLoginRetries(int)
   * @see    #getNumberOfLoginRetries()
   * @see    #getPassphraseChangePrompt()
   */
  @Override
  public void setUserPIN(TokenManager tokenManager, Session session,
        char[] oldPIN, char[] newPIN)
        throws TokenException, IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {

    boolean localSession = false;
    if (session == null) {
      session = tokenManager.getSession(true);
      localSession = true;
    }

    try {
      // As in loginUser, an SO session is logged out before working as the user.
      State state = session.getSessionInfo().getState();
      if (state.equals(State.RW_SO_FUNCTIONS)) {
        session.logout();
      }

      int numberOfTries = getNumberOfLoginRetries();
      TokenInfo tokenInfo = session.getToken().getTokenInfo();
      // With a protected authentication path, both the old and the new PIN are entered on the
      // token, and the PIN arguments are ignored.
      if (useNullPINs(tokenManager, session)) {
        // we are on a token having a protected authentication path.
        // so to be able to take advantage of it we have to ignore the pin supplied.
        // so as long as we have tries left try to login with null pin.

        for (; numberOfTries-- > 0; ) {
          try {
            // The login state is checked on every pass, because a previous pass may already have
            // logged the user in before setPIN failed.
            if ((state = session.getSessionInfo().getState()).equals(State.RO_USER_FUNCTIONS) ||
                state.equals(State.RW_USER_FUNCTIONS)) {
              // User already logged in
            } else {
              session.login(true, null);
            }
            session.setPIN(null, null);
            return; // finish if setting the pin is successful
          } catch (PKCS11Exception ex) {
            long errCode = ex.getErrorCode();
            // Wrong, invalid or out-of-range PINs entered on the token earn another try; any other
            // error ends the operation.
            if (errCode != PKCS11Constants.CKR_PIN_INCORRECT &&
                errCode != PKCS11Constants.CKR_PIN_INVALID &&
                errCode != PKCS11Constants.CKR_PIN_LEN_RANGE) {
              throw new IAIKPkcs11AuthenticationException(ex.toString());
            }

            // user PIN incorrect => repeat login as long as numberOfTries > 0
          }
        }

        throw new IAIKPkcs11AuthenticationException("Failed to set the user PIN.");

      } else if (oldPIN == null || newPIN == null) {
        // at least one PIN was not provided as an argument => so ask for it using a passhrase prompt

        if (oldPIN != null) {
          // use the passhrase prompt to get the new PIN from the user
          NewPassphrasePrompt prompt = getPassphraseChangePrompt();
          // The old PIN is already known, so the prompt only asks for the new one.
          prompt.setOldPassphraseRequired(false);

          // first check if login is necessary
          try {
            if ((state = session.getSessionInfo().getState()).equals(State.RO_USER_FUNCTIONS) ||
                state.equals(State.RW_USER_FUNCTIONS)) {
              // User already logged in
            } else {
              // A wrong old PIN supplied by the caller is not retried; it ends the operation at
              // once.
              session.login(true, oldPIN);
            }
          } catch (PKCS11Exception ex) {
            if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
              throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
            }
            throw ex;
          }

          // set message
          String msg = properties_.getProperty(DEFAULT_NEW_PROMPT_MESSAGE_PREFIX,
              "Please enter new User-PIN for this token");
          msg = replaceKeyWord(msg + LINE_SEPARATOR + LINE_SEPARATOR, KEY_WORD_TOKEN_LABEL,
              tokenInfo.getLabel());
          prompt.setMessage(msg);
          prompt.setProtectedResourceInfo(tokenInfo);

          // check tries preceded by prompt to get a new pin from the user
          for (; numberOfTries-- > 0; ) {

            // Token info is refreshed on each pass, because the PIN flags change after failed
            // attempts.
            tokenInfo = session.getToken().getTokenInfo();
            if (tokenInfo.isUserPinLocked()) {
              throw new IAIKPkcs11AuthenticationException(
                  "Cannot set user PIN, the user PIN is locked.");
            }

            if (tokenInfo.isUserPinFinalTry()) {
              prompt.setMessage(replaceKeyWord(
                  properties_.getProperty(PIN_FINAL_TRY_WARNING, 
                  "Warning! The token reported that this will be the final try before the PIN gets blocked.")
                  + LINE_SEPARATOR + msg, KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
            }

            // prompt for PIN
            char[][] newPins = prompt.promptNewPassphrase();
            // A null result means the user cancelled the entry.
            if (newPins == null) {
              throw new IAIKPkcs11AuthenticationCanceledException("User canceled new PIN entry.");
            }

            // set the new user pin
            try {
              // Index 1 of the prompt result holds the new PIN; index 0 would hold the old PIN,
              // which is not asked for here.
              session.setPIN(oldPIN, newPins[1]);
              break; // finish if setting the pin is successful

            } catch (PKCS11Exception ex) {
              long errCode = ex.getErrorCode();
              // An invalid or out-of-range new PIN only updates the message and leads to another
              // prompt; any other error propagates.
              if (errCode == PKCS11Constants.CKR_PIN_INVALID) {
                // the new pin is invalid => try again
                String warning = properties_.getProperty(INVALID_NEW_PIN_WARNING,
                    "The entered new PIN is invalid.");
                prompt.setMessage(replaceKeyWord(warning + LINE_SEPARATOR + msg,
                    KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));

              } else if (errCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                // the length of the new pin is invalid => try again
                String warning = properties_.getProperty(NEW_PIN_LENGTH_WARNING,
                    "The length of the new PIN is invalid.");
                prompt.setMessage(replaceKeyWord(warning + LINE_SEPARATOR + msg,
                    KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));

              } else {
                throw ex;
              }
            }

          }

        }
        else if (newPIN != null) {
          // get the prompt to be used for asking for the PIN
          PassphrasePrompt prompt = getPassphrasePrompt();

          // set message
          String msg = properties_.getProperty(DEFAULT_PROMPT_MESSAGE_PREFIX,
              "Please enter User-PIN for this token");

          msg = replaceKeyWord(msg + LINE_SEPARATOR + LINE_SEPARATOR, KEY_WORD_TOKEN_LABEL,
              tokenInfo.getLabel());
          prompt.setMessage(msg);
          prompt.setProtectedResourceInfo(tokenInfo);

          // prompt the user for the current PIN as long as tries are left
          for (; numberOfTries-- > 0; ) {

            // Token info is refreshed on each pass so that the lock and final-try checks use the
            // current counters.
            tokenInfo = session.getToken().getTokenInfo();
            if (tokenInfo.isUserPinLocked()) {
              throw new IAIKPkcs11AuthenticationException(
                  "Cannot login user, the user PIN is locked.");
            }

            if (tokenInfo.isUserPinFinalTry()) {
              prompt.setMessage(replaceKeyWord(
                  properties_.getProperty(PIN_FINAL_TRY_WARNING,
                  "Warning! The token reported that this will be the final try before the PIN gets blocked.") +
                  LINE_SEPARATOR + msg, KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
            }

            // prompt for PIN
            char[] pin = prompt.promptPassphrase();
            if (pin == null) {
              throw new IAIKPkcs11AuthenticationCanceledException("User canceled PIN entry.");
            }

            // login with the entered user pin
            try {
              // A user who is already logged in is not logged in again, but the entered PIN is
              // still passed to setPIN as the old PIN.
              if ((state = session.getSessionInfo().getState()).equals(State.RO_USER_FUNCTIONS) ||
                  state.equals(State.RW_USER_FUNCTIONS)) {
                // User already logged in
              } else {
                session.login(true, pin);
              }
              session.setPIN(pin, newPIN);

              break; // finish if the user pin is valid

            } catch (PKCS11Exception ex) {
              // Only an incorrect current PIN is retried, and the message then reports the tries
              // remaining after this one.
              if (ex.getErrorCode() != PKCS11Constants.CKR_PIN_INCORRECT) {
                throw ex;
              }

              // user PIN incorrect => repeat login as long as numberOfTries > 0

              // we still have tries left so set the message to indicate we have to try again.
              String prefix = properties_.getProperty(WRONG_PIN_WARNING,
                  "Wrong PIN! You have " + KEY_WORD_TRIALS_LEFT + " trials left.");
              prefix = replaceKeyWord(prefix, KEY_WORD_TRIALS_LEFT,
                  String.valueOf(numberOfTries));
              prompt.setMessage(replaceKeyWord(prefix + LINE_SEPARATOR + msg,
                  KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
            }

          }

        } else {
          NewPassphrasePrompt prompt = getPassphraseChangePrompt();
          // Neither PIN was given, so the prompt asks for both the old and the new PIN.
          prompt.setOldPassphraseRequired(true);

          // set message
          String msg = properties_.getProperty(DEFAULT_NEW_PROMPT_MESSAGE_PREFIX,
              "Please enter new User-PIN for this token");
          msg = replaceKeyWord(msg + LINE_SEPARATOR + LINE_SEPARATOR, KEY_WORD_TOKEN_LABEL,
              tokenInfo.getLabel());
          prompt.setMessage(msg);
          prompt.setProtectedResourceInfo(tokenInfo);

          // check tries preceded by prompt to get the old and the new pin from the user
          PKCS11Exception lastException = null;
          // An incorrect old PIN, an invalid new PIN and a new PIN of the wrong length each use up
          // one try.
          for (; numberOfTries-- > 0; ) {

            tokenInfo = session.getToken().getTokenInfo();
            if (tokenInfo.isUserPinLocked()) {
              throw new IAIKPkcs11AuthenticationException(
                  "Cannot set user PIN, the user PIN is locked.");
            }

            if (tokenInfo.isUserPinFinalTry()) {
              prompt.setMessage(replaceKeyWord(
                  properties_.getProperty(PIN_FINAL_TRY_WARNING, 
                  "Warning! The token reported that this will be the final try before the PIN gets blocked.")
                  + LINE_SEPARATOR + msg, KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
            }

            // prompt for PIN
            char[][] newPins = prompt.promptNewPassphrase();
            if (newPins == null) {
              throw new IAIKPkcs11AuthenticationCanceledException("User canceled new PIN entry.");
            }

            // set the new user pin
            try {
              // login with the old user pin
              if ((state = session.getSessionInfo().getState()).equals(State.RO_USER_FUNCTIONS) ||
                  state.equals(State.RW_USER_FUNCTIONS)) {
                // User already logged in
              } else {
                // Index 0 holds the old PIN and index 1 the new one.
                session.login(true, newPins[0]);
                // A successful login clears an earlier incorrect-PIN error, so only a failure on
                // the last try is reported after the loop.
                lastException = null;
              }

              session.setPIN(newPins[0], newPins[1]);

              break; // finish if the user pin is valid

            } catch (PKCS11Exception ex) {
              long errCode = ex.getErrorCode();
              switch ((int) errCode) {
                case (int) PKCS11Constants.CKR_PIN_INCORRECT:
                  // The error is recorded so that running out of tries on an incorrect PIN can be
                  // reported after the loop.
                  lastException = ex;
                  if (oldPIN == null) {
                    // user PIN incorrect => repeat login as long as numberOfTries > 0

                    // we still have tries left so set the message to indicate we have to try again.
                    String prefix = properties_.getProperty(WRONG_PIN_WARNING,
                        "Wrong PIN! You have " + KEY_WORD_TRIALS_LEFT + " trials left.");
                    prefix = replaceKeyWord(prefix, KEY_WORD_TRIALS_LEFT,
                        String.valueOf(numberOfTries));

                    prompt.setMessage(replaceKeyWord(prefix + LINE_SEPARATOR + msg,
                        KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
                    // This break only leaves the switch, so the loop goes on with the next try.
                    break;

                  }
                  else {
                    throw ex;
                  }

                case (int) PKCS11Constants.CKR_PIN_INVALID:
                  // the new pin is invalid => try again
                  String warning = properties_.getProperty(INVALID_NEW_PIN_WARNING, "The entered new PIN is invalid.");
                  prompt.setMessage(replaceKeyWord(warning + LINE_SEPARATOR + msg,
                      KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
                  break;

                case (int) PKCS11Constants.CKR_PIN_LEN_RANGE:
                  // the length of the new pin is invalid => try again
                  warning = properties_.getProperty(NEW_PIN_LENGTH_WARNING, "The length of the new PIN is invalid.");
                  prompt.setMessage(replaceKeyWord(warning + LINE_SEPARATOR + msg,
                      KEY_WORD_TOKEN_LABEL, tokenInfo.getLabel()));
                  break;

                default:
                  throw ex;
              }
            }

          }

          // When every try failed, a recorded incorrect PIN names a wrong old PIN as the cause.
          if (numberOfTries < 0 && lastException != null) {
            throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
          }
        }

        if (numberOfTries < 0) {
          throw new IAIKPkcs11AuthenticationException("Failed to set the user PIN.");
        }
        return;

      } // if (oldPIN == null || newPIN == null) {

      try {
        // When both PINs are given there is a single attempt with no prompt, and the login is
        // skipped when the user is already logged in.
        if ((state = session.getSessionInfo().getState()).equals(State.RO_USER_FUNCTIONS) ||
            state.equals(State.RW_USER_FUNCTIONS)) {
          // User already logged in
        } else {
          session.login(true, oldPIN);
        }

        // set the new user pin
        session.setPIN(oldPIN, newPIN);

      } catch (PKCS11Exception ex) {
        // An incorrect old PIN becomes an authentication exception, while other errors propagate
        // unchanged.
        if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
          throw new IAIKPkcs11AuthenticationException(
              "Old PIN Incorrect. Failed to login the user: " + ex.toString());
        }
        throw ex;
      }

    } finally {
      if (localSession) {
        tokenManager.disposeSession(session);
      }
    }

  }

  /**
   * Check if we have to take advantage of a protected authentication path.
   * In this case we have a token having a protected authentication path, e.g. a PIN-Pad, and we
   * have to ignore the pin supplied to use the protected authentication path feature,
   * when using it on behalf of the user in the context of this call.
   *
   * @param tokenManager the token manager
   * @param session      the session
   *
   * @return <b>true</b> if the implementation has to offer use of protected authentication path
   *         to the user, else <b>false</b> if use of protected authentication path is not possible.
   *
   * @exception  TokenException if querying the token information fails.
   */
  protected boolean useNullPINs(TokenManager tokenManager, Session session) throws TokenException {

    // check arguments
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    }

    // Forcing the protected path overrides both the use flag and the token's capability. Otherwise
    // the token info is read from the token manager's token, not from the session passed in.
    return isForceProtectedAuthenticationPath() || (isUseProtectedAuthenticationPath() && 
           tokenManager.getToken().getTokenInfo().isProtectedAuthenticationPath());

  }

}
