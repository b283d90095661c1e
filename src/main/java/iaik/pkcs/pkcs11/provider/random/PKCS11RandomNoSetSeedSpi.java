package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * This class implements the SecureRandom engine backed by PKCS#11 driver, whose setSeed() never seeds the token; it
 * only seeds the software delegate, if one is used.
 */
public class PKCS11RandomNoSetSeedSpi extends PKCS11RandomSpi {
  /**
   * Instantiates and configures this class. It will use the first token manager.
   * 
   * @throws IAIKPkcs11Exception
   *           If initialization fails.
   */
  public PKCS11RandomNoSetSeedSpi() throws IAIKPkcs11Exception {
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
  public PKCS11RandomNoSetSeedSpi(TokenManager tokenManager) throws IAIKPkcs11Exception {
    super(tokenManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void engineSetSeed(byte[] seedBytes) throws IAIKPkcs11Exception {
    // Null is rejected in both modes, even though a token-backed instance then discards the seed.
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }

    // Unlike the parent, no session is opened and the token is never seeded.
    if (useSoftwareDelegation_) {
      softwareDelegate_.setSeed(seedBytes);
    }
  }
}
