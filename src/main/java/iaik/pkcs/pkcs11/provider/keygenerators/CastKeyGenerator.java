package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: CastKeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 CAST key generator. Provides a key for the
 * "CAST" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class CastKeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public CastKeyGenerator() {
  }


  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_CAST_KEY_GEN);
  }

  /**
   * This name selects the key template from the global key handler when init gets a key size or a
   * non-PKCS#11 spec.
   */
  protected String getAlgorithmName() {
    return "CAST";
  }

}
