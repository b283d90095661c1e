package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: AesKeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 AES key generator. Provides a key for the
 * "AES" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class AesKeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public AesKeyGenerator() {
  }


  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_AES_KEY_GEN);
  }

  /**
   * This name selects the key template from the global key handler whenever no
   * PKCS11KeyGenerationSpec is passed to init.
   */
  protected String getAlgorithmName() {
    return "AES";
  }

}
