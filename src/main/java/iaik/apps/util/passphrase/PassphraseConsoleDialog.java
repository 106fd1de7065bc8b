package iaik.apps.util.passphrase;

import iaik.pkcs.pkcs11.TokenInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Console prompter for a passphrase. Prints the message followed by the
 * protected resource and two line separators, then reads the passphrase from
 * the next input line.
 */
public final class PassphraseConsoleDialog implements
  PassphrasePrompt
{
  /**
   * The system's line separator.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * The title of this dialog.
   */
  protected String title_;

  /**
   * The message to be displayed.
   */
  protected String message_;

  /**
   * The protected resource for which the passphrase is requested.
   */
  protected Object protectedResourceInfo_;

  /**
   * Is aborting allowed?
   */
  protected boolean cancelAllowed_;

  /**
   * The writer to which we output the command line prompt.
   */
  protected PrintWriter output_ = new PrintWriter(System.out);

  /**
   * The reader the we read the passphrase from.
   */
  protected BufferedReader input_ = new BufferedReader(new InputStreamReader(
    System.in));

  /**
   * Returns whether it is allowed to abort prompting for passphrases.
   *
   * @return boolean
   * @see iaik.apps.util.passphrase.PassphrasePrompt#isCancelAllowed
   */
  public boolean isCancelAllowed()
  {
    // The flag is only stored; this prompter cannot be cancelled other than by ending the input.
    return this.cancelAllowed_;
  }

  // ************ implements PassphrasePrompt *******************

  /**
   * @return char[] passphrase as char array, or null if none could be read
   * @see iaik.apps.util.passphrase.PassphrasePrompt#promptPassphrase
   */
  public synchronized char[] promptPassphrase()
  {
    StringBuffer msg = new StringBuffer(64);

    if (this.message_ != null)
    {
      msg.append(this.message_);
    }

    if (this.protectedResourceInfo_ != null)
    {

      if (this.protectedResourceInfo_ instanceof TokenInfo)
      {
        msg.append(((TokenInfo) this.protectedResourceInfo_).getLabel());
      }
      else
      {
        msg.append(this.protectedResourceInfo_.toString());
      }

    }

    // The message and resource are printed on one line, followed by two line separators, before
    // input is read.
    msg.append(LINE_SEPARATOR);
    msg.append(LINE_SEPARATOR);

    this.output_.print(msg);
    // Flushing is needed so that the prompt appears before readLine blocks.
    this.output_.flush();

    try
    {
      String line = this.input_.readLine();
      // A null line means the end of input and yields null. The line terminator is not part of the
      // passphrase.
      return (line != null) ? line.toCharArray() : null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * @param cancelAllowed
   *          Whether it is allowed to abort the dialog.
   * @see iaik.apps.util.passphrase.PassphrasePrompt#setCancelAllowed
   */
  public void setCancelAllowed(boolean cancelAllowed)
  {
    this.cancelAllowed_ = cancelAllowed;
  }

  /**
   * @param msg
   *          a Message
   * @see iaik.apps.util.passphrase.PassphrasePrompt#setMessage
   */
  public void setMessage(Object msg)
  {
    this.message_ = (msg != null) ? msg.toString() : null;
  }

  /**
   * @param obj
   *          The protected resource for which the passphrase is needed.
   * @see iaik.apps.util.passphrase.PassphrasePrompt#setProtectedResourceInfo
   */
  public void setProtectedResourceInfo(Object obj)
  {
    this.protectedResourceInfo_ = obj;
  }

}
