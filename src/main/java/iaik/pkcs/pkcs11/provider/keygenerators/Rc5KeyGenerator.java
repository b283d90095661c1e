package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Rc5KeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 RC5 key generator. Provides a key
 * for the "RC5" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Rc5KeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Rc5KeyGenerator() {
  }


  /**
   * The token counts as supporting this engine only if it lists this mechanism with the generate
   * flag.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC5_KEY_GEN);
  }

  protected String getAlgorithmName() {
    return "RC5";
  }

}
