/*
 * Interface for a prompt for an existing passphrase. The setters configure message, resource info
 * and cancel option first; then promptPassphrase returns the characters, or null if the user
 * canceled.
 */
package iaik.apps.util.passphrase;

/**
 * A prompt asking the user for a passphrase.
 */
public interface PassphrasePrompt
{

  /**
   * Sets the message shown to the user.
   */
  public void setMessage(Object message);

  /**
   * Sets the info on the resource the passphrase protects, e.g. a TokenInfo.
   */
  public void setProtectedResourceInfo(Object protectedResourceInfo);

  public boolean isCancelAllowed();

  public void setCancelAllowed(boolean cancelAllowed);

  /**
   * Prompts the user for the passphrase.
   *
   * @return the passphrase, or null if the user canceled
   */
  public char[] promptPassphrase();

}
