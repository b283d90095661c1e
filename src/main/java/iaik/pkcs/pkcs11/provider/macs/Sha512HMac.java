package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements a HMAC with SHA512 hash, which is backed by a pkcs#11 driver.
 */
public class Sha512HMac extends PKCS11Mac {
  /**
   * The name of the algorithm to use for delegation.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA512";

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int pkcs11GetMacLength() {
    // 64 bytes is the SHA-512 output size, so the full HMAC tag of 512 bits is returned, not a
    // truncated one.
    return 64;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA512_HMAC);
  }
}
