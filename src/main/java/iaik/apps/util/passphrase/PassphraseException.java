package iaik.apps.util.passphrase;

/**
 * Signals an invalid passphrase entry.
 */
public class PassphraseException extends Exception
{
  /**
   * Creates an exception with the given message.
   *
   * @param msg
   *          The message.
   */
  public PassphraseException(String msg)
  {
    // The message is passed unchanged as the detail message.
    super(msg);
  }
}
