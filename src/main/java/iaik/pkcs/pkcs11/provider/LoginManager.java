/*
 * Interface the provider calls for user login, logout and PIN change on a token. A null PIN means
 * the implementation gets it itself. A canceled entry is reported as
 * IAIKPkcs11AuthenticationCanceledException, which is a subtype of the authentication exception.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/**
 * Logs the user in to and out of a token and changes the user PIN. The provider calls it when a
 * token operation needs a user login.
 */
public interface LoginManager {

  /**
   * Logs in the user. If the PIN is null, the login manager obtains it itself.
   * @param session the session to use, or null to use a session of the token manager.
   */
  public void loginUser(TokenManager tokenManager, Session session, char[] pin)
      throws TokenException, IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException;

  /**
   * Sets a new user PIN. Null PINs are obtained by the login manager itself.
   */
  public void setUserPIN(TokenManager tokenManager, Session session, char[] oldPIN, char[] newPIN)
      throws TokenException, IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException;

  /**
   * Takes the same token manager and session pair as loginUser, but no PIN.
   */
  public void logout(TokenManager tokenManager, Session session) throws TokenException;
}
