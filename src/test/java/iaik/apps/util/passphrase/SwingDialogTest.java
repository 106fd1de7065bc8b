package iaik.apps.util.passphrase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException;
import iaik.pkcs.pkcs11.provider.LoginTest;
import iaik.pkcs.pkcs11.provider.TokenFixture;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.awt.Window;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Tests login and PIN change through the Swing PIN dialogs, and NewPassphraseFrameDialog.main;
 * runs under Xvfb.
 */
public class SwingDialogTest
{

  /**
   * Runs the call on a new thread, waits until the window shows, then fills the fields and presses
   * the button on the event thread.
   *
   * @param call The call that shows the window.
   * @param window The window.
   * @param fields The fields to fill.
   * @param texts The texts for the fields.
   * @param button The button to press.
   * @return The result of the call, or the exception it threw.
   * @throws Exception If waiting fails.
   */
  static Object answer(Callable call, Window window, final JTextComponent[] fields,
      final String[] texts, final AbstractButton button)
    throws Exception
  {
    // The call runs on its own thread because it blocks until the window is closed. The FutureTask
    // keeps its result or exception.
    FutureTask task = new FutureTask(call);
    new Thread(task).start();
    // Polls every 100 ms, 300 times, so it waits at most 30 s.
    for (int i = 0; !window.isShowing(); i++) {
      assertTrue("window not shown", i < 300);
      Thread.sleep(100);
    }
    // Swing components are filled and clicked on the event thread.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (int i = 0; i < fields.length; i++) {
          fields[i].setText(texts[i]);
        }
        button.doClick();
      }
    });
    try {
      // Waits at most 60 s; a TimeoutException propagates to the test.
      return task.get(60, TimeUnit.SECONDS);
    } catch (ExecutionException ex) {
      // The call's exception is returned, not thrown, so the test can check its type.
      return ex.getCause();
    }
  }

  /**
   * Job 3: Cancel in the default PIN dialog cancels the login; the PIN typed into it logs in.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void loginByDefaultDialog()
    throws Exception
  {
    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.tokenProperties());
    final TokenManager tokenManager = provider.getTokenManager();
    final Session session = LoginTest.loggedOut(tokenManager);
    PassphraseDialog dialog = (PassphraseDialog)
        ((DefaultLoginManager) provider.getLoginManager()).getPassphrasePrompt();
    Callable login = new Callable()
    {
      public Object call()
        throws Exception
      {
        return Boolean.valueOf(tokenManager.makeAuthorizedSession(session, null));
      }
    };
    // Cancel is answered first; the same dialog object is shown again for the second login.
    assertTrue(answer(login, dialog, new JTextComponent[0], new String[0], dialog.jButtonCancel_)
        instanceof IAIKPkcs11AuthenticationCanceledException);
    assertEquals(Boolean.TRUE, answer(login, dialog, new JTextComponent[] {dialog.jPFPassphrase_},
        new String[] {TokenFixture.USER_PIN}, dialog.jButtonOK_));
  }

  /**
   * Job 4: the default change dialog changes the PIN to the one typed into its fields.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void changePinByFrameDialog()
    throws Exception
  {
    IAIKPkcs11 provider = new IAIKPkcs11(TokenFixture.tokenProperties());
    final TokenManager tokenManager = provider.getTokenManager();
    NewPassphraseFrameDialog dialog = (NewPassphraseFrameDialog)
        ((DefaultLoginManager) provider.getLoginManager()).getPassphraseChangePrompt();
    Callable change = new Callable()
    {
      public Object call()
        throws Exception
      {
        // With no PINs given, the change prompt is shown to ask for them.
        tokenManager.setUserPIN(tokenManager.getSession(true), null, null);
        return null;
      }
    };
    String newPin = new String(LoginTest.NEW_PIN);
    try {
      // The call returns null when the change succeeds.
      assertNull(answer(change, dialog, new JTextComponent[] {dialog.jPFOldPassphrase_,
          dialog.jPFPassphrase_, dialog.jPFConfirmation_},
          new String[] {TokenFixture.USER_PIN, newPin, newPin}, dialog.jButtonOK_));
      LoginTest.assertPins(tokenManager, LoginTest.NEW_PIN, LoginTest.PIN);
    } finally {
      // Restored in finally, so later tests find the token's usual PIN.
      LoginTest.restorePin(tokenManager);
    }
  }

  /**
   * Job 6: main, run as a program, opens its window with the texts of its bundle.
   *
   * @throws Exception If the test fails.
   */
  @Test
  public void frameDialogMain()
    throws Exception
  {
    // Runs in a separate JVM because check() calls System.exit, which would end the test runner.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), MainCheck.class.getName()).inheritIO().start();
    try {
      assertTrue("main did not end", process.waitFor(60, TimeUnit.SECONDS));
      // Exit value 0 only if every check passed and main ended.
      assertEquals(0, process.exitValue());
    } finally {
      // Ends the process if it is still running after the timeout.
      process.destroy();
    }
  }

  /**
   * Runs NewPassphraseFrameDialog.main, checks its window, enters a passphrase and closes the
   * message that shows it, so that main exits with 0; exits with 1 on a wrong text.
   */
  public static class MainCheck
  {

    /**
     * Returns the first showing window of the class, waiting for it.
     *
     * @param type The class of the window.
     * @return The window; exits with 1 if none shows.
     * @throws InterruptedException If interrupted.
     */
    static Window await(Class type)
      throws InterruptedException
    {
      // At most 300 rounds of 100 ms, which is 30 s.
      for (int i = 0; i < 300; i++) {
        Window[] windows = Window.getWindows();
        for (int j = 0; j < windows.length; j++) {
          if (type.isInstance(windows[j]) && windows[j].isShowing()) {
            return windows[j];
          }
        }
        Thread.sleep(100);
      }
      // The window name never equals "no window", so this exits with 1 and names the missing
      // window.
      check(type.getName(), "no window");
      return null;
    }

    /**
     * Exits with 1 if the text is not the expected one.
     *
     * @param expected The expected text.
     * @param text The text shown.
     */
    static void check(String expected, Object text)
    {
      if (!expected.equals(text)) {
        System.err.println("expected <" + expected + "> but was <" + text + ">");
        System.exit(1);
      }
    }

    /**
     * Checks and answers the window of NewPassphraseFrameDialog.main.
     *
     * @param args Not used.
     * @throws Exception If the check fails.
     */
    public static void main(String[] args)
      throws Exception
    {
      new Thread()
      {
        public void run()
        {
          // main runs on its own thread so that this thread can find and answer its window.
          NewPassphraseFrameDialog.main(new String[0]);
        }
      }.start();
      final NewPassphraseFrameDialog dialog =
          (NewPassphraseFrameDialog) await(NewPassphraseFrameDialog.class);
      final ResourceBundle res = ResourceBundle.getBundle("iaik.apps.util.passphrase.NewPassphraseDialog");
      // the window may be seen showing before its title reaches this thread
      for (int i = 0; dialog.getTitle() == null && i < 100; i++) {
        Thread.sleep(100);
      }
      // read and answered on the event thread, which sees what the showing thread wrote
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          check(res.getString("TITLE"), dialog.getTitle());
          check(res.getString("MESSAGE"), dialog.jTAMsg_.getText());
          check(res.getString("L_OLD_PASSPHRASE"), dialog.jLOldPassphrase_.getText());
          check(res.getString("L_PASSPHRASE"), dialog.jLPassphrase_.getText());
          check(res.getString("L_CONFIRMATION"), dialog.jLConfirmation_.getText());
          check(res.getString("L_OK"), dialog.jButtonOK_.getText());
          // The old passphrase field stays empty.
          dialog.jPFPassphrase_.setText("secret");
          dialog.jPFConfirmation_.setText("secret");
          dialog.jButtonOK_.doClick();
        }
      });
      // After OK, main shows the entered passphrase in a message dialog.
      final JDialog message = (JDialog) await(JDialog.class);
      // The JOptionPane is the first component of its dialog's content pane.
      check("secret", ((JOptionPane) message.getContentPane().getComponent(0)).getMessage());
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          // Closing the message lets main end, so the process exits with 0.
          message.dispose();
        }
      });
    }
  }
}
