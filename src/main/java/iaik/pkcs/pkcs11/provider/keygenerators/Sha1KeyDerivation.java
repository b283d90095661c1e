package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Sha1KeyDerivation
 * </p>
 * <p>
 * Description: PKCS#11 SHA-1 Key Derivation. Provides a key 
 * for the
 * "SHA1Derivation" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Sha1KeyDerivation extends PKCS11KeyDerivation {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Sha1KeyDerivation() {
  }


  /**
   * The token counts as supporting this engine only if it lists this mechanism with the derive
   * flag.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA1_KEY_DERIVATION);
  }

  protected String getAlgorithmName() {
    return "SHA1Derivation";
  }

}
