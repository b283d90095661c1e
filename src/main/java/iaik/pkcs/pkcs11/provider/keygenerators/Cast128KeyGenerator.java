package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Cast128KeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 CAST128 key generator. Provides a key for the
 * "CAST128" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Cast128KeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Cast128KeyGenerator() {
  }


  /**
   * The token counts as supporting this engine only if it lists this mechanism with the generate
   * flag.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST128_KEY_GEN);
  }

  protected String getAlgorithmName() {
    return "CAST128";
  }

}
