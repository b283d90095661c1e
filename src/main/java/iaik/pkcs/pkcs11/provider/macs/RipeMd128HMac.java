package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * RipeMd128Hmac MAC.
 * 
 */
public class RipeMd128HMac extends PKCS11Mac {
    
  /**
   * The algorithm name of this MAC.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacRIPEMD128";

  /**
   * Return the algorithm name as specified by the JCA.
   * 
   * @return The algorithm name.
   */
  protected String getAlgorithmName() {
    // This name is used for key handling and for the delegate lookup, so it must be a MAC name the
    // delegate provider registers.
    return MAC_ALGORITHM_NAME;
  }

  /**
   * Get the length of the MAC in bytes.
   * 
   * @return The length of the MAC in bytes.
   */
  protected int pkcs11GetMacLength() {
    // Sixteen bytes is the full RIPEMD-128 digest size, so the HMAC is not truncated.
    return 16;
  }

  @Override
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RIPEMD128_HMAC);
  }
}
