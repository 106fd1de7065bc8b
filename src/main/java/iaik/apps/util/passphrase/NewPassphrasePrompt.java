package iaik.apps.util.passphrase;

/**
 * Prompter for a new passphrase. Prompts the user for an old and a new
 * passphrase. Some prompters also let the user enter only an new passphrase.
 */
public interface NewPassphrasePrompt extends PassphraseInterface
{
  /**
   * Prompts the user for a new passphrase and its confirmation. If an old
   * passphrase is required, the user has also to enter the old passphrase.
   * <P>
   *
   * The returned passphrases should be cleared after use for security
   * reasons.
   *
   * @return An array containing the current passphrase (as first element) and
   *         the new passphrase (as second element), or null if no new
   *         passphrase was obtained.
   */
  public char[][] promptNewPassphrase();

  /**
   * Sets whether the user also has to enter his old passphrase.
   *
   * @param required
   *          If (and only if) an old passphrase is required this flag must be
   *          set to true.
   */
  public void setOldPassphraseRequired(boolean required);

}
