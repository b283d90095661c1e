/*
 * Supplies a passphrase fixed in advance instead of asking anyone; promptPassphrase and
 * getPassphrase return the stored array unchanged on every call, and message and cancel settings
 * are ignored.
 */
package iaik.apps.util.passphrase;

public final class PassphraseHolder implements PassphrasePrompt
{

  protected char[] passphrase_;

  public PassphraseHolder()
  {
    passphrase_ = null;
  } // PassphraseHolder

  public PassphraseHolder(char[] passphrase)
  {
    // Keeps the caller's array itself, so later changes to it show through.
    passphrase_ = passphrase;
  } // PassphraseHolder

  public void setMessage(Object message)
  {
  } // setMessage

  public void setProtectedResourceInfo(Object protectedResourceInfo)
  {
  } // setProtectedResourceInfo

  public char[] getPassphrase()
  {
    return passphrase_;
  } // getPassphrase

  public void setPassphrase(char[] passphrase)
  {
    passphrase_ = passphrase;
  } // setPassphrase

  public boolean isCancelAllowed()
  {
    // Always false, as there is no prompt to cancel.
    return false;
  } // isCancelAllowed

  public void setCancelAllowed(boolean cancelAllowed)
  {
    // ignored
  } // setCancelAllowed

  public char[] promptPassphrase()
  {
    return passphrase_;
  } // promptPassphrase

} // PassphraseHolder
