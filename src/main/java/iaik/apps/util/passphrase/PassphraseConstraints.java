package iaik.apps.util.passphrase;

/**
 * Rules a new passphrase must fulfill.
 */
public interface PassphraseConstraints
{

  /**
   * Checks the passphrase.
   *
   * @return null if the passphrase is valid, otherwise a message saying why not
   */
  public String isPassphraseValid(char[] passphrase);

}
