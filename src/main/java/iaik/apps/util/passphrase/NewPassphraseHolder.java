package iaik.apps.util.passphrase;

/**
 * A simple implementation of a <code>NewPassphrasePrompt</code> holding a new passphrase and
 * possibly an old passphrase or a <code>PassphrasePrompt</code> which should be prompted for
 * the old passphrase.
 */
public class NewPassphraseHolder implements NewPassphrasePrompt {

  protected boolean oldPassphraseRequired_;

  protected PassphrasePrompt oldPassphrasePrompt_;

  protected char[] newPassphrase_;

  protected char[] oldPassphrase_;
  
  /**
   * Creates an empty <code>NewPassphraseHolder</code>;
   * <code>promptNewPassphrase</code> will return <code>null</code> for all invocations.
   */
  public NewPassphraseHolder() {
  }

  /**
   * Without an old passphrase or prompt, index 0 of promptNewPassphrase is null.
   */
  protected NewPassphraseHolder(char[] newPassphrase) {
    newPassphrase_ = newPassphrase;
  }

  /**
   * Creates a new instance holding the passphrases specified here.
   * 
   * @param oldPassphrase
   *          the old passphrase or <code>null</code> for no passphrase.
   * @param newPassphrase
   *          the new passphrase.
   */
  public NewPassphraseHolder(char[] oldPassphrase, char[] newPassphrase) {
    // The arrays are kept as passed, so later changes by the caller show through.
    oldPassphrase_ = oldPassphrase;
    newPassphrase_ = newPassphrase;
  }

  /**
   * Creates a new instance prompting the passphrase passed here for the old passphrase.
   * 
   * @param oldPassphrasePrompt
   *          the <code>PassphrasePrompt</code> to prompt for the old passphrase.
   * @param newPassphrase
   *          the new passphrase.
   */
  public NewPassphraseHolder(PassphrasePrompt oldPassphrasePrompt, char[] newPassphrase) {
    oldPassphrasePrompt_ = oldPassphrasePrompt;
    newPassphrase_ = newPassphrase;
  }

  /**
   * Return the new passphrase.
   * 
   * @return the new passphrase this instance holds.
   */
  public char[] getNewPassphrase() {
    return newPassphrase_;
  }

  /**
   * Sets the old passphrase.
   * 
   * @param oldPassphrase
   *          the old passphrase.
   */
  public void setOldPassphrase(char[] oldPassphrase) {
    this.oldPassphrase_ = oldPassphrase;
  }

  /**
   * Returns the old passphrase, prompting for it if only a prompt was specified.
   * 
   * @return the old passphrase or <code>null</code> if none is available.
   */
  public char[] getOldPassphrase() {
    // A stored old passphrase wins over the prompt. The prompt is asked again on every call while
    // none is stored, because its answer is not kept.
    return (oldPassphrase_ != null) ? oldPassphrase_
        : ((oldPassphrasePrompt_ != null) ? oldPassphrasePrompt_.promptPassphrase() : null);
  }

  /**
   * Sets the new passphrase.
   * 
   * @param newPassphrase
   *          the new passphrase.
   */
  public void setNewPassphrase(char[] newPassphrase) {
    this.newPassphrase_ = newPassphrase;
  }

  /**
   * Specifies whether the old passphrase has to be entered.
   */
  public void setOldPassphraseRequired(boolean oldPassphraseRequired) {
    oldPassphraseRequired_ = oldPassphraseRequired;
  }

  /**
   * Returns the old and the new passphrase this instance holds.
   * 
   * @return an array holding the old and the new passphrase, or <code>null</code> if no new
   *         passphrase is set.
   */
  public char[][] promptNewPassphrase() {
    // The old passphrase, and with it any prompt, is only requested when a new passphrase is set.
    char[][] passphrase = null;
    char[] newPassphrase = getNewPassphrase();
    if (newPassphrase != null) {
      passphrase = new char[2][];
      passphrase[0] = getOldPassphrase();
      passphrase[1] = newPassphrase;
    }

    return passphrase;
  }

  /**
   * Dummy method for canceling the passphrase prompt.
   * 
   * @return Always <code>false</code>.
   */
  public boolean isCancelAllowed() {
    // Always false, whatever setCancelAllowed was given.
    return false;
  }

  /**
   * Dummy method for canceling the passphrase prompt.
   * 
   * @param cancelAllowed
   *          ignored.
   */
  public void setCancelAllowed(boolean cancelAllowed) {
    // cannot cancel
  }

  /**
   * A dummy method. Per default this method is ignored.
   * 
   * @param message
   *          the message to display.
   */
  public void setMessage(Object message) {
    // per default ignore message
  }

  /**
   * A dummy method. Per default this method is ignored.
   * 
   * @param protectedResourceInfo
   *          the resource information.
   */
  public void setProtectedResourceInfo(Object protectedResourceInfo) {
    // per default ignore
  }

}
