package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Cast3KeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 CAST3 key generator. Provides a key for the
 * "CAST3" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Cast3KeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Cast3KeyGenerator() {
  }


  /**
   * The token counts as supporting this engine only if it lists this mechanism with the generate
   * flag.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST3_KEY_GEN);
  }

  protected String getAlgorithmName() {
    return "CAST3";
  }

}
