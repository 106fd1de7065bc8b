/*
 * Supplies a preset new passphrase, and optionally an old one, through the NewPassphrasePrompt
 * interface without asking a user for the new one. promptNewPassphrase returns null when no new
 * passphrase is set; otherwise it returns a two-element array holding the old passphrase and then
 * the new one. The old one comes from the stored array or, failing that, from a delegate
 * PassphrasePrompt. The message, resource and cancel setters do nothing.
 */
package iaik.apps.util.passphrase;

public class NewPassphraseHolder implements NewPassphrasePrompt
{
  protected char[] oldPassphrase_;
  protected PassphrasePrompt oldPassphrasePrompt_;
  protected char[] newPassphrase_;

  protected boolean oldPassphraseRequired_;

  public NewPassphraseHolder()
  {}

  protected NewPassphraseHolder(char[] newPassphrase)
  {
    newPassphrase_ = newPassphrase;
  }

  public NewPassphraseHolder(char[] oldPassphrase, char[] newPassphrase)
  {
    oldPassphrase_ = oldPassphrase;
    newPassphrase_ = newPassphrase;
  }

  public NewPassphraseHolder(PassphrasePrompt oldPassphrasePrompt, char[] newPassphrase)
  {
    oldPassphrasePrompt_ = oldPassphrasePrompt;
    newPassphrase_ = newPassphrase;
  }

  public char[] getNewPassphrase()
  {
    return newPassphrase_;
  }

  public char[] getOldPassphrase()
  {
    // A stored old passphrase wins over the delegate, so the delegate is asked only when none was
    // set, and then on every call.
    if (oldPassphrase_ != null)
    {
      return oldPassphrase_;
    }

    if (oldPassphrasePrompt_ != null)
    {
      return oldPassphrasePrompt_.promptPassphrase();
    }

    return null;
  }

  public boolean isCancelAllowed()
  {
    // Cancelling is never offered, whatever setCancelAllowed was given.
    return false;
  }

  public char[][] promptNewPassphrase()
  {

    char[][] passwords = null;
    char[] newPassphrase = getNewPassphrase();

    if (newPassphrase != null)
    {
      passwords = new char[2][];

      passwords[0] = getOldPassphrase();
      passwords[1] = newPassphrase;
    }

    return passwords;
  }

  public void setCancelAllowed(boolean cancelAllowed)
  {}

  public void setMessage(Object message)
  {}

  public void setNewPassphrase(char[] newPassphrase)
  {
    newPassphrase_ = newPassphrase;
  }

  public void setOldPassphrase(char[] oldPassphrase)
  {
    oldPassphrase_ = oldPassphrase;
  }

  public void setOldPassphraseRequired(boolean oldPassphraseRequired)
  {
    oldPassphraseRequired_ = oldPassphraseRequired;
  }

  public void setProtectedResourceInfo(Object info)
  {}

}
