package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Rc4KeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 RC4 key generator. Provides a key
 * for the "RC4" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Rc4KeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Rc4KeyGenerator() {
  }


  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC4_KEY_GEN);
  }

  /**
   * This name selects the key template from the global key handler whenever no
   * PKCS11KeyGenerationSpec is passed to init.
   */
  protected String getAlgorithmName() {
    return "RC4";
  }

}
