package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Md5KeyDerivation
 * </p>
 * <p>
 * Description: PKCS#11 MD5 Key Derivation. Provides a key 
 * for the
 * "MD5Derivation" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Md5KeyDerivation extends PKCS11KeyDerivation {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Md5KeyDerivation() {
  }


  /**
   * Used as is for the derive call and, without parameters, for the token's derive support check.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_MD5_KEY_DERIVATION);
  }

  protected String getAlgorithmName() {
    return "MD5Derivation";
  }

}
