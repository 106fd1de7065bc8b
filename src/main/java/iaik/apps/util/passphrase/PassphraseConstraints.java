package iaik.apps.util.passphrase;

/**
 * Public interface implemented by any class that is to be used to check a
 * users's passphrase like an FIPS140-2 level 2 token.
 */
public interface PassphraseConstraints
{

  /**
   * Checks whether a new passphrase is valid. If this passphrase is invalid,
   * the reason for being invalid is returned. Otherwise, null is returned.
   *
   * @param passphrase
   *          The passphrase to be checked.
   * @return The reason why this passphrase is invalid.
   */
  public String isPassphraseValid(char[] passphrase);

}
