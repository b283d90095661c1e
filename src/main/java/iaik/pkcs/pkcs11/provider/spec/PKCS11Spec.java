/*
 * Holds the choices that select a token and a session for an engine: the TokenManager, read-only
 * or read-write, and whether the user logs in. A subclass constructor sets all three.
 */
package iaik.pkcs.pkcs11.provider.spec;

import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * Base of the specs that tell an engine which token to use and in which kind of session.
 */
public abstract class PKCS11Spec {

  /** Value for useROSession: use a read-only session. */
  public static final boolean USE_READ_ONLY_SESSION = true;

  /** Value for useROSession: use a read-write session. */
  public static final boolean USE_READ_WRITE_SESSION = false;

  /** Value for useUserSession: log in the user before the operation. */
  public static final boolean USE_USER_SESSION = true;

  protected TokenManager tokenManager_;

  /**
   * true asks for a read-only session and false for a read-write one, matching the two constants
   * above.
   */
  protected boolean useROSession_;

  protected boolean useUserSession_;

  protected PKCS11Spec(TokenManager tokenManager, boolean useROSession, boolean useUserSession) {
    tokenManager_ = tokenManager;
    useROSession_ = useROSession;
    useUserSession_ = useUserSession;
  }

  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  public boolean isUseROSession() {
    return useROSession_;
  }

  public boolean isUseUserSession() {
    return useUserSession_;
  }
}
