package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * CAST128 MAC.
 * 
 */
public class Cast128Mac extends PKCS11Mac {

  /**
   * The algorithm name of this MAC.
   */
  protected static String MAC_ALGORITHM_NAME = "MacCAST128";
  
  /**
   * Return the algorithm name as specified by the JCA.
   * 
   * @return The algorithm name.
   */
  protected String getAlgorithmName() {
    // This name is used for key handling and for the software delegate lookup, so it must be a MAC
    // name that the delegate provider registers.
    return MAC_ALGORITHM_NAME;
  }

  /**
   * Get the length of the MAC in bytes.
   * 
   * @return The length of the MAC in bytes.
   */
  protected int pkcs11GetMacLength() {
    // Four bytes is half the 8-byte CAST128 block. This value applies to token keys only;
    // delegated keys report the delegate's own length.
    return 4;
  }
  
  /**
   * Get the <b>iaik.pkcs.pkcs11.Mechanism</b> object to be used by this
   * MAC.
   * 
   * @return The <b>iaik.pkcs.pkcs11.Mechanism</b> object.
   */
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_MAC);
  }

}
