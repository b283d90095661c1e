/*
 * Unchecked, through IAIKPkcs11Exception, and thrown when the user could not be authenticated to
 * the token; it carries a message only.
 */
package iaik.pkcs.pkcs11.provider;

/**
 * Thrown if the user could not be authenticated to the token, e.g. after a wrong PIN.
 */
public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {

  public IAIKPkcs11AuthenticationException(String message) {
    super(message);
  }
}
