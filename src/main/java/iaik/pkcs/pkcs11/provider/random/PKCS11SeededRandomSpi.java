package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;

/**
 * This class implements a software SecureRandom engine (SHA1PRNG by default), that gets seeded by a token or the
 * software provider if the token does not support random.
 */
public class PKCS11SeededRandomSpi extends PKCS11RandomSpi {
  /**
   * Set to true to enable console diagnostics output.
   */
  private static final boolean DEBUG = false;

  /**
   * The number of random bytes for the initial seed of the SecureRandom engine by default.
   */
  protected static final int INITIAL_SEED_BYTES = 128;

  /**
   * Flag indicating if the engine is seeded.
   */
  protected boolean isSeeded_;

  /**
   * Instantiates and configures this class. It will use the first token manager.
   * 
   * @throws IAIKPkcs11Exception
   *           If initialization fails.
   */
  public PKCS11SeededRandomSpi() throws IAIKPkcs11Exception {
    super();
  }

  /**
   * Instantiates and configures this class.
   * 
   * @param tokenManager
   *          The token manager.
   * @throws IAIKPkcs11Exception
   *           If initialization fails.
   */
  public PKCS11SeededRandomSpi(TokenManager tokenManager) throws IAIKPkcs11Exception {
    super(tokenManager);
  }

  /**
   * Gets the number of random bytes initially used to seed the java secure random engine.
   * 
   * @return The number of random bytes for the initial seed of the SecureRandom engine.
   */
  protected int getInitialSeedByteNumber() {
    return INITIAL_SEED_BYTES;
  }

  /**
   * Initializes the seed of the java secure random engine.
   */
  protected void initializeSeed() {
    int numSeedBytes = getInitialSeedByteNumber();
    byte[] seed;

    // The parent creates the delegate only when the token has no RNG, but here it always produces
    // the output and so must exist.
    if (softwareDelegate_ == null) {
      // initialize software delegate
      try {
        initializeSoftwareDelegate();
      } catch (GeneralSecurityException ex) {
        throw new IAIKPkcs11Exception("Could not initialize software delegate secure random: " + ex);
      }
    }

    if (useSoftwareDelegation_) {
      seed = softwareDelegate_.generateSeed(numSeedBytes);
    } else {
      if (!pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }

      try {
        try {
          // By default 128 bytes are drawn from the token. All later output comes from the
          // software engine alone.
          seed = session_.generateRandom(numSeedBytes);
        } catch (TokenException ex) {
          // 257 is CKR_USER_NOT_LOGGED_IN
          if ((ex instanceof PKCS11Exception) && (((PKCS11Exception) ex).getErrorCode() == 257L)) {
            try {
              // seems we are not logged in, try to login
              tokenManager_.makeAuthorizedSession(session_, null);
              seed = session_.generateRandom(numSeedBytes);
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

    // The seed comes from the token, or from the delegate's own generateSeed when the token has no
    // RNG.
    softwareDelegate_.setSeed(seed);

    // Set only after seeding succeeds, so a failed attempt is tried again on the next call.
    isSeeded_ = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void engineNextBytes(byte[] arrayToFill) throws IAIKPkcs11Exception {
    if (arrayToFill == null) {
      throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    }

    if (!isSeeded_) {
      initializeSeed();
    }

    softwareDelegate_.nextBytes(arrayToFill);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void engineSetSeed(byte[] seedBytes) throws IAIKPkcs11Exception {
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }

    // Seeding from the token first means a caller's seed is never the delegate's only seed.
    if (!isSeeded_) {
      initializeSeed();
    }

    softwareDelegate_.setSeed(seedBytes);
  }
}
