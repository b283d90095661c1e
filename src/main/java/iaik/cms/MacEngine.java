package iaik.cms;

/**
 * Computes a MAC once the engine has its algorithm and key.
 */
public interface MacEngine {
	
  /**
   * Calculate the resulting MAC value. Make sure that MacEngine has got
   * all needed parameters(integrityCheckValueAlg, secret key etc) before
   * calling this method.
   *
   * @exception CMSCryptoException If the MAC cannot be computed.
   *
   * @return The computed Mac value.
   */
	public byte[] getMac()
		throws CMSCryptoException;
}
