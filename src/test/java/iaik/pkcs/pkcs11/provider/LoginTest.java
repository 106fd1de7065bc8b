package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.apps.util.passphrase.NewPassphraseHolder;
import iaik.apps.util.passphrase.PassphraseConsoleDialog;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.TokenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Tests login, logout and PIN change through the login manager and the console prompt.
 */
public class LoginTest
{

  /**
   * The user PIN of the test token.
   */
  public static final char[] PIN = TokenFixture.USER_PIN.toCharArray();

  /**
   * The PIN the tests change to, and back from.
   */
  public static final char[] NEW_PIN = (TokenFixture.USER_PIN + "5").toCharArray();

  /**
   * A wrong PIN.
   */
  static final String WRONG = TokenFixture.USER_PIN + "0";

  /**
   * The standard input, restored after each test.
   */
  static final InputStream IN = System.in;

  /**
   * The standard output, restored after each test.
   */
  static final PrintStream OUT = System.out;

  /**
   * What the console prompt printed since the last {@link #feed}.
   */
  protected ByteArrayOutputStream out_;

  /**
   * Returns a read-write session of the token with no user logged in.
   *
   * @param tokenManager The token manager.
   * @return The session.
   * @throws TokenException If the token fails.
   */
  public static Session loggedOut(TokenManager tokenManager)
    throws TokenException
  {
    // PKCS#11 keeps the login state per application across all its sessions, so an earlier test
    // can leave this new session logged in.
    Session session = tokenManager.getSession(true);
    if (isUser(session)) {
      tokenManager.logout(session);
    }
    return session;
  }

  /**
   * Tells whether the user is logged in on the session.
   *
   * @param session The session.
   * @return True in a user functions state.
   * @throws TokenException If the token fails.
   */
  public static boolean isUser(Session session)
    throws TokenException
  {
    // Both the read-only and the read-write user state count as logged in.
    State state = session.getSessionInfo().getState();
    return state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS);
  }

  /**
   * Asserts that the bad PIN does not log the user in and the good one does.
   *
   * @param tokenManager The token manager.
   * @param good The PIN that must log in.
   * @param bad The PIN that must fail.
   * @throws TokenException If the token fails.
   */
  public static void assertPins(TokenManager tokenManager, char[] good, char[] bad)
    throws TokenException
  {
    // The wrong PIN is tried first, on a logged-out session, so its failure comes from the PIN and
    // not from a login that already exists.
    Session session = loggedOut(tokenManager);
    try {
      tokenManager.loginUser(session, bad);
      fail("logged in with a wrong PIN");
    } catch (IAIKPkcs11AuthenticationException ex) {
      // expected
    }
    assertTrue(tokenManager.loginUser(session, good));
  }

  /**
   * Changes the PIN back from {@link #NEW_PIN} to {@link #PIN}; does nothing if it was not changed.
   *
   * @param tokenManager The token manager.
   * @throws TokenException If the token fails.
   */
  public static void restorePin(TokenManager tokenManager)
    throws TokenException
  {
    // Runs in finally blocks so later tests find PIN again; an authentication failure means
    // NEW_PIN was never set and is ignored.
    try {
      tokenManager.setUserPIN(tokenManager.getSession(true), NEW_PIN, PIN);
    } catch (IAIKPkcs11AuthenticationException ex) {
      // the PIN is still the old one
    }
  }

  /**
   * Feeds the text to standard input and collects standard output in {@link #out_}.
   *
   * @param input The console input.
   */
  protected void feed(String input)
  {
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    // Autoflush puts every prompt into out_ at once; out_ is replaced, so each feed starts an
    // empty capture.
    System.setOut(new PrintStream(out_ = new ByteArrayOutputStream(), true));
  }

  /**
   * Restores standard input and output.
   */
  @After
  public void restoreConsole()
  {
    // IN and OUT were taken when the class loaded, so the real console comes back even after
    // several feeds.
    System.setIn(IN);
    System.setOut(OUT);
  }

  /**
   * Job 1: the PIN of the USER_PIN property or of setUserPIN logs in; a wrong one gives an
   * authentication exception.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void loginWithConfiguredPin()
    throws Exception
  {
    // With a null PIN the login must come from the configured PIN.
    TokenManager tokenManager = new IAIKPkcs11(TokenFixture.properties()).getTokenManager();
    Session session = loggedOut(tokenManager);
    assertTrue(tokenManager.makeAuthorizedSession(session, null));
    assertTrue(isUser(session));

    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.tokenProperties());
    session = loggedOut(provider.getTokenManager());
    // The wrong PIN replaces the configured one and has to fail before the right one is set.
    provider.setUserPIN(WRONG.toCharArray());
    try {
      provider.getTokenManager().makeAuthorizedSession(session, null);
      fail("logged in with a wrong PIN");
    } catch (IAIKPkcs11AuthenticationException ex) {
      // expected
    }
    provider.setUserPIN(PIN);
    assertTrue(provider.getTokenManager().makeAuthorizedSession(session, null));
  }

  /**
   * Job 2: the console prompt shows the token label, warns after a wrong PIN and asks again; end
   * of input cancels.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void loginByConsolePrompt()
    throws Exception
  {
    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.tokenProperties());
    TokenManager tokenManager = provider.getTokenManager();
    Session session = loggedOut(tokenManager);
    Properties config = new Properties();
    config.setProperty("DEFAULT_PROMPT_DIALOG", PassphraseConsoleDialog.class.getName());
    // A wrong PIN, then the right one, so the prompt has to warn and ask again; the input is fed
    // before the login manager is set.
    feed(WRONG + "\n" + TokenFixture.USER_PIN + "\n");
    provider.setLoginManager(new DefaultLoginManager(config));
    assertTrue(tokenManager.makeAuthorizedSession(session, null));

    String text = out_.toString();
    int label = text.indexOf(TokenFixture.TOKEN_LABEL);
    // One wrong try must leave 2 trials.
    int warning = text.indexOf("Wrong PIN! You have 2 trials left.");
    // The label shows in the first prompt, then the warning, then the label again in the second
    // prompt.
    assertTrue(text, 0 <= label && label < warning
        && warning < text.lastIndexOf(TokenFixture.TOKEN_LABEL));

    tokenManager.logout(session);
    // Empty input gives the dialog an immediate end of input, which must cancel the login.
    feed("");
    DefaultLoginManager manager = new DefaultLoginManager();
    manager.setPassphrasePrompt(new PassphraseConsoleDialog());
    provider.setLoginManager(manager);
    try {
      tokenManager.makeAuthorizedSession(session, null);
      fail("login without input");
    } catch (IAIKPkcs11AuthenticationCanceledException ex) {
      // expected
    }
  }

  /**
   * Job 4: the PIN changes with both PINs given, and with the old one and a NewPassphraseHolder.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void changePin()
    throws Exception
  {
    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.properties());
    TokenManager tokenManager = provider.getTokenManager();
    DefaultLoginManager manager = new DefaultLoginManager();
    provider.setLoginManager(manager);
    try {
      tokenManager.setUserPIN(tokenManager.getSession(true), PIN, NEW_PIN);
      assertPins(tokenManager, NEW_PIN, PIN);
      manager.setPassphraseChangePrompt(new NewPassphraseHolder(NEW_PIN, PIN));
      // The new PIN is null here, so the NewPassphraseHolder on the change prompt supplies it.
      tokenManager.setUserPIN(tokenManager.getSession(true), NEW_PIN, null);
      assertPins(tokenManager, PIN, NEW_PIN);
    } finally {
      restorePin(tokenManager);
    }
  }

  /**
   * A PIN the token rejects on every try ends the change in an authentication exception: a too
   * short new PIN, and, with the new PIN given, a wrong old PIN typed on the console.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void changePinRejected()
    throws Exception
  {
    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.properties());
    DefaultLoginManager manager = new DefaultLoginManager();
    // The token must reject "1" as a too short new PIN; with both PINs null the holder supplies
    // them.
    manager.setPassphraseChangePrompt(new NewPassphraseHolder(PIN, "1".toCharArray()));
    provider.setLoginManager(manager);
    try {
      provider.getTokenManager().setUserPIN(provider.getTokenManager().getSession(true), null, null);
      fail("a too short PIN was accepted");
    } catch (IAIKPkcs11AuthenticationException ex) {
      // expected
    }
    // Three wrong lines, so every try of the prompt reads a wrong old PIN; the new PIN is given,
    // so only the old one is asked for.
    feed(WRONG + "\n" + WRONG + "\n" + WRONG + "\n");
    manager.setPassphrasePrompt(new PassphraseConsoleDialog());
    try {
      manager.setUserPIN(provider.getTokenManager(), loggedOut(provider.getTokenManager()), null, NEW_PIN);
      fail("the PIN changed with a wrong old PIN");
    } catch (IAIKPkcs11AuthenticationException ex) {
      // expected
    }
  }

  /**
   * A wrong old PIN typed while the user is logged in does not fail the change a later try makes.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void changePinAfterWrongOldPin()
    throws Exception
  {
    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.tokenProperties());
    TokenManager tokenManager = provider.getTokenManager();
    DefaultLoginManager manager = new DefaultLoginManager();
    provider.setLoginManager(manager);
    Session session = tokenManager.getSession(true);
    // The user is logged in before the change, the case this test covers.
    tokenManager.loginUser(session, PIN);
    // A wrong old PIN, then the right one; the change must succeed on the second try.
    feed(WRONG + "\n" + TokenFixture.USER_PIN + "\n");
    manager.setPassphraseChangePrompt(new NewPassphraseHolder(new PassphraseConsoleDialog(), NEW_PIN));
    try {
      tokenManager.setUserPIN(session, null, null);
      assertPins(tokenManager, NEW_PIN, PIN);
    } finally {
      restorePin(tokenManager);
    }
  }

  /**
   * Job 5: after logout the session leaves the user functions.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void logout()
    throws Exception
  {
    TokenManager tokenManager = new IAIKPkcs11(TokenFixture.properties()).getTokenManager();
    // A read-only session; the null PIN makes the login use the configured one.
    Session session = tokenManager.getSession(false);
    tokenManager.makeAuthorizedSession(session, null);
    assertTrue(isUser(session));
    tokenManager.logout(session);
    assertFalse(isUser(session));
  }
}
