package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: IdeaKeyGenerator 
 * </p>
 * <p>
 * Description: PKCS#11 IDEA key generator. Provides a key for the
 * "IDEA" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class IdeaKeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public IdeaKeyGenerator() {
  }


  /**
   * The token counts as supporting this engine only if it lists this mechanism with the generate
   * flag.
   */
  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_IDEA_KEY_GEN);
  }

  protected String getAlgorithmName() {
    return "IDEA";
  }

}
