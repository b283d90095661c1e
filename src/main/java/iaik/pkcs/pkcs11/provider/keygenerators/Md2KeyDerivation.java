package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: Md2KeyDerivation
 * </p>
 * <p>
 * Description: PKCS#11 MD2 Key Derivation. Provides a key 
 * for the
 * "MD2Derivation" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class Md2KeyDerivation extends PKCS11KeyDerivation {


  /**
   * The only constructor.
   * Does nothing...
   */
  public Md2KeyDerivation() {
  }


  /**
   * The token counts as supporting this engine only if it lists this mechanism with the derive
   * flag.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_MD2_KEY_DERIVATION);
  }

  protected String getAlgorithmName() {
    return "MD2Derivation";
  }

}
