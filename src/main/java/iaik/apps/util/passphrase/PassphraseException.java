/*
 * Checked exception that carries only a message, for a passphrase that is not accepted.
 */
package iaik.apps.util.passphrase;

/**
 * Thrown if an entered passphrase is not accepted.
 */
public class PassphraseException extends Exception
{

  public PassphraseException(String message)
  {
    super(message);
  }

}
