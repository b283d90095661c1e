package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * This class implements the SecureRandom engine backed by PKCS#11 driver.
 */
public class PKCS11RandomSpi extends SecureRandomSpi implements PKCS11EngineClass {
  /**
   * Set to true to enable console diagnostics output.
   */
  private static final boolean DEBUG = false;

  /**
   * Algorithm-Name used to get a delegate secure random of the delegate provider, if necessary.
   */
  protected static final String SOFTWARE_SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

  /**
   * The Session to use for all PKCS#11 operations.
   */
  protected Session session_;

  /**
   * The token manager.
   */
  protected TokenManager tokenManager_;

  /**
   * Flag indicating that the PKCS#11 operation is properly initialized and started and awaits finishing it.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * Instance for delegating operations to the Java Provider.
   */
  protected SecureRandom softwareDelegate_;

  /**
   * Flag indicating if the software delegate for the operation is used.
   */
  protected boolean useSoftwareDelegation_;

  /**
   * Instantiates and configures this class. It will use the first token manager.
   * 
   * @throws IAIKPkcs11Exception
   *           If initialization fails.
   */
  public PKCS11RandomSpi() throws IAIKPkcs11Exception {
    super();

    int providerCount = IAIKPkcs11.getProviderInstanceCount();

    if (providerCount <= 0) {
      throw new IAIKPkcs11Exception("No instance of IAIKPkcs11 available.");
    }

    // Index 1 is taken as the first provider instance; the count check above ensures at least one
    // exists.
    tokenManager_ = IAIKPkcs11.getProviderInstance(1).getTokenManager();

    initialize();
  }

  /**
   * Instantiates and configures this class.
   * 
   * @param tokenManager
   *          The token manager.
   * @throws IAIKPkcs11Exception
   *           If initialization fails.
   */
  public PKCS11RandomSpi(TokenManager tokenManager) throws IAIKPkcs11Exception {
    super();

    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }
    tokenManager_ = tokenManager;

    initialize();
  }

  /**
   * This method is used by the IAIKPkcs11 provider to determine which token manager should be used for the Engine Class
   * implementation.
   * 
   * @param tokenManager
   *          The token manager to check for support by the implementation.
   * @return True if the implementation is supported by the token backing the token manager, false otherwise.
   */
  @Override
  public boolean isSupportedBy(TokenManager tokenManager) {
    // Treats a missing token or any TokenException as unsupported instead of throwing.
    boolean backedByToken = false;
    try {
      Token token = tokenManager.getToken();

      if (token != null) {
        backedByToken = token.getTokenInfo().isRNG();
      }
    } catch (TokenException ex) {
      /* ignored */
    }

    return backedByToken;
  }

  /**
   * Analyses the token and initializes this object depending on the functionality the pkcs#11 token offers.
   */
  protected void initialize() {
    try {
      Token token = tokenManager_.getToken();

      // The mode is chosen once, at construction; token-backed operations check RNG support again
      // in initializePkcs11Operation.
      boolean backedByToken = token != null ? token.getTokenInfo().isRNG() : false;
      if (backedByToken) {
        useSoftwareDelegation_ = false;
      } else {
        // the token has no random number generator, use software instead
        useSoftwareDelegation_ = true;

        initializeSoftwareDelegate();
      }
    } catch (TokenException ex) {
      // Both failures become the unchecked IAIKPkcs11Exception, so a constructor fails rather than
      // leaving the engine half set up.
      throw new IAIKPkcs11Exception("Could not get token info: " + ex);
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate secure random: " + ex);
    }
  }

  /**
   * Initializes the delegation engine for software delegation.
   * 
   * @throws GeneralSecurityException
   *           If the delegate provider is unable to create the secure random engine.
   */
  protected void initializeSoftwareDelegate() throws GeneralSecurityException {
    // use either the global delegate secure random getter with the known algorithm
    // name or ask the provider token manager
    DelegateProvider delegateProvider = tokenManager_ != null ? tokenManager_.getProvider().getDelegateProvider()
        : IAIKPkcs11.getGlobalDelegateProvider();

    String delegate_algorithm = getSoftwareDelegateAlgorithm();
    softwareDelegate_ = delegateProvider.getSecureRandom(delegate_algorithm);

    // After this check, softwareDelegate_ is non-null whenever useSoftwareDelegation_ is true.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate secure random engine for " + delegate_algorithm);
    }
  }

  /**
   * Provides the algorithm for delegation. By default, an instance of "SHA1PRNG" is used by this class but other
   * algorithms may be used by derived classes.
   * 
   * @return The algorithm name of the secure random engine used for delegation.
   */
  protected String getSoftwareDelegateAlgorithm() {
    return SOFTWARE_SECURE_RANDOM_ALGORITHM;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void engineNextBytes(byte[] arrayToFill) throws IAIKPkcs11Exception {
    if (arrayToFill == null) {
      throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    }

    if (useSoftwareDelegation_) {
      softwareDelegate_.nextBytes(arrayToFill);
    } else {
      // Each call takes its own session, and the finally block below gives it back, so sessions
      // are not held between calls.
      if (!pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }

      int numBytes = arrayToFill.length;
      // With an empty array the token is never asked for bytes.
      if (numBytes > 0) {
        try {
          byte[] bytesToSet;
          try {
            bytesToSet = session_.generateRandom(numBytes);
          } catch (TokenException ex) {
            // 257 is CKR_USER_NOT_LOGGED_IN
            if ((ex instanceof PKCS11Exception) && (((PKCS11Exception) ex).getErrorCode() == 257L)) {
              // Only one login and retry is made; if it fails, the first not-logged-in error is
              // the one reported.
              try {
                // seems we are not logged in, try to login
                tokenManager_.makeAuthorizedSession(session_, null);
                bytesToSet = session_.generateRandom(numBytes);
              } catch (TokenException e) {
                throw new IAIKPkcs11Exception(ex.toString());
              }
            } else {
              throw new IAIKPkcs11Exception(ex.toString());
            }
          }

          // The token was asked for exactly the array's length, so all of it is overwritten.
          System.arraycopy(bytesToSet, 0, arrayToFill, 0, numBytes);
        } finally {
          // Runs on success and on failure, so the session is always returned to the token
          // manager.
          finalizePkcs11Operation();
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void engineSetSeed(byte[] seedBytes) throws IAIKPkcs11Exception {
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }

    if (useSoftwareDelegation_) {
      softwareDelegate_.setSeed(seedBytes);
    } else {
      if (!pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }

      try {
        try {
          session_.seedRandom(seedBytes);
        } catch (TokenException ex) {
          // 257 is CKR_USER_NOT_LOGGED_IN
          if ((ex instanceof PKCS11Exception) && (((PKCS11Exception) ex).getErrorCode() == 257L)) {
            // Same single login and retry as in engineNextBytes.
            try {
              // seems we are not logged in, try to login
              tokenManager_.makeAuthorizedSession(session_, null);
              session_.seedRandom(seedBytes);
            } catch (TokenException e) {
              throw new IAIKPkcs11Exception(ex.toString());
            }
          } else {
            throw new IAIKPkcs11Exception(ex.toString());
          }
        }
      } finally {
        finalizePkcs11Operation();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected byte[] engineGenerateSeed(int numBytes) {
    // Zero is allowed and is passed on to the delegate or the token.
    if (numBytes < 0) {
      throw new IllegalArgumentException("Argument \"numBytes\" must be greater than or equal to zero.");
    }

    byte[] generated;

    if (useSoftwareDelegation_) {
      generated = softwareDelegate_.generateSeed(numBytes);
    } else {
      if (!pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }

      try {
        try {
          // Unlike engineNextBytes, a request for zero bytes still goes to the token.
          generated = session_.generateRandom(numBytes);
        } catch (TokenException ex) {
          // 257 is CKR_USER_NOT_LOGGED_IN
          if ((ex instanceof PKCS11Exception) && (((PKCS11Exception) ex).getErrorCode() == 257L)) {
            try {
              // seems we are not logged in, try to login
              tokenManager_.makeAuthorizedSession(session_, null);
              generated = session_.generateRandom(numBytes);
            } catch (TokenException e) {
              throw new IAIKPkcs11Exception(ex.toString());
            }
          } else {
            throw new IAIKPkcs11Exception(ex.toString());
          }
        }

      } finally {
        finalizePkcs11Operation();
      }
    }

    return generated;
  }

  /**
   * Initializes the session if necessary.
   */
  protected void initializeSession() {
    try {
      if (session_ == null) {
        session_ = tokenManager_.getSession(false);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initializes the PKCS#11 operation.
   */
  protected void initializePkcs11Operation() {
    try {
      // Token info is read again here, so an RNG that is no longer reported fails before any
      // session is taken.
      if (!tokenManager_.getToken().getTokenInfo().isRNG()) {
        throw new IAIKPkcs11Exception("The PKCS#11 token does not have a random number generator.");
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }

    // get a session if necessary
    initializeSession();

    // Marks that a session is held until finalizePkcs11Operation runs.
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Finalizes the PKCS#11 operation and disposes the session.
   */
  protected void finalizePkcs11Operation() {
    // finished the operation

    pkcs11OperationInitialized_ = false;

    // dispose the session
    tokenManager_.disposeSession(session_);
    // Cleared so that finalize() does not dispose the same session a second time.
    session_ = null;
  }

  /* JAVADOC INHERITED */
  @Override
  protected void finalize() throws Throwable {
    // dispose any session
    if (session_ != null) {
      // Returns a session that is still held when the object is collected.
      tokenManager_.disposeSession(session_);
    }

    super.finalize();
  }
}
