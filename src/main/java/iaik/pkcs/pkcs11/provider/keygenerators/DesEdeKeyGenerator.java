package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: DesEdeKeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 DES3 key generator. Provides a key for the
 * "DESede" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class DesEdeKeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public DesEdeKeyGenerator() {
  }


  /**
   * The JCE name DESede is served by the PKCS#11 DES3 key generation mechanism on the token.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DES3_KEY_GEN);
  }

  protected String getAlgorithmName() {
    return "DESede";
  }

}
