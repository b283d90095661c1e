package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Sha256KeyDerivation
 * </p>
 * <p>
 * Description: PKCS#11 SHA-256 Key Derivation. Provides a key 
 * for the
 * "SHA256Derivation" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Sha256KeyDerivation extends PKCS11KeyDerivation {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Sha256KeyDerivation() {
  }


  /**
   * Used as is for the derive call and, without parameters, for the token's derive support check
   * on the token.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA256_KEY_DERIVATION);
  }

  protected String getAlgorithmName() {
    return "SHA256Derivation";
  }

}
