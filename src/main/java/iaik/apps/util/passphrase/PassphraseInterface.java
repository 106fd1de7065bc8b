package iaik.apps.util.passphrase;

/**
 * Base of the passphrase prompts: the message, the protected resource and
 * whether the user may cancel.
 */
public interface PassphraseInterface
{
  /**
   * Returns whether the user may cancel the prompt.
   *
   * @return True if cancelling is allowed.
   */
  public boolean isCancelAllowed();

  /**
   * Sets whether the user may cancel the prompt.
   *
   * @param cancelAllowed
   *          True if cancelling is allowed.
   */
  public void setCancelAllowed(boolean cancelAllowed);

  /**
   * Sets the message shown to the user.
   *
   * @param message
   *          The message.
   */
  public void setMessage(Object message);

  /**
   * Sets the resource (e.g. a TokenInfo) the passphrase is asked for.
   *
   * @param info
   *          The protected resource.
   */
  public void setProtectedResourceInfo(Object info);
}
