/*
 * Subclass of the authentication exception for a PIN entry the user canceled, so callers can catch
 * a cancel apart from a failed login.
 */
package iaik.pkcs.pkcs11.provider;

/**
 * Thrown if the user canceled the PIN entry.
 */
public class IAIKPkcs11AuthenticationCanceledException extends IAIKPkcs11AuthenticationException {

  public IAIKPkcs11AuthenticationCanceledException(String message) {
    super(message);
  }
}
