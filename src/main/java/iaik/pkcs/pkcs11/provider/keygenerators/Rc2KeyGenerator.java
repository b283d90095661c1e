package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Rc2KeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 RC2 key generator. Provides a key
 * for the "RC2" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Rc2KeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Rc2KeyGenerator() {
  }


  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_KEY_GEN);
  }

  /**
   * The token counts as supporting this engine only if it lists this mechanism with the generate
   * flag.
   */
  protected String getAlgorithmName() {
    return "RC2";
  }

}
