package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Des2KeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 DES2 key generator. Provides a key for the
 * "DES2" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Des2KeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Des2KeyGenerator() {
  }


  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DES2_KEY_GEN);
  }

  /**
   * DES2 is two-key triple DES; this name selects the key template when no generation spec is
   * given.
   */
  protected String getAlgorithmName() {
    return "DES2";
  }

}
