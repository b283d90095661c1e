package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements a HMAC with SHA384 hash, which is backed by a pkcs#11 driver.
 */
public class Sha384HMac extends PKCS11Mac {
  /**
   * The name of the algorithm to use for delegation.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA384";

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
    // 48 bytes is the SHA-384 output size, so the full HMAC tag of 384 bits is returned, not a
    // truncated one.
    return 48;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA384_HMAC);
  }
}
