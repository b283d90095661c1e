/*
 * Interface for a dialog that gets a new passphrase. Callers first set the message, the resource
 * info, the cancel option and whether the old passphrase is needed. Then promptNewPassphrase
 * returns a two-element array, or null on cancel.
 */
package iaik.apps.util.passphrase;

/**
 * A prompt asking the user for a new passphrase, and for the old one if required.
 */
public interface NewPassphrasePrompt
{

  /**
   * Sets the message shown to the user.
   */
  public void setMessage(Object message);

  /**
   * Sets the info on the resource the passphrase protects, e.g. a TokenInfo.
   */
  public void setProtectedResourceInfo(Object protectedResourceInfo);

  /**
   * When cancel is allowed, promptNewPassphrase may return null, so callers must check for it
   * before reading either element.
   */
  public boolean isCancelAllowed();

  public void setCancelAllowed(boolean cancelAllowed);

  /**
   * Sets whether the old passphrase is asked for too.
   */
  public void setOldPassphraseRequired(boolean oldPassphraseRequired);

  /**
   * Prompts the user for the new passphrase.
   *
   * @return {old passphrase, new passphrase}, the old one null if not required;
   *         or null if the user canceled
   */
  public char[][] promptNewPassphrase();

}
