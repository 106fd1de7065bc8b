package iaik.apps.util.passphrase;

/**
 * Prompter for a passphrase.
 */
public interface PassphrasePrompt extends PassphraseInterface
{
  /**
   * Prompts the user for a passphrase, which should be cleared after use.
   *
   * @return The passphrase, or null if the user cancelled.
   */
  public char[] promptPassphrase();
}
