package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * RipeMd160Hmac MAC.
 * 
 */
public class RipeMd160HMac extends PKCS11Mac {

  /**
   * The algorithm name of this MAC.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacRIPEMD160";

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
    // Twenty bytes is the full RIPEMD-160 digest size, so the HMAC is not truncated.
    return 20;
  }

  @Override
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RIPEMD160_HMAC);
  }
}
