package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <p>
 * Title: GenericSecretKeyGenerator
 * </p>
 * <p>
 * Description: PKCS#11 Generic Secret key generator. Provides a key for the
 * "GenericSecret" algorithm of a PKCS#11 key generator.
 * </p>
 */


public class GenericSecretKeyGenerator extends PKCS11KeyGenerator {


  /**
   * The only constructor.
   * Does nothing...
   */
  public GenericSecretKeyGenerator() {
  }


  protected Mechanism getMechanism () {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_GENERIC_SECRET_KEY_GEN);
  }

  /**
   * With engineInit(keysize, random), the global key handler gets this name together with the
   * requested key size to build the template.
   */
  protected String getAlgorithmName() {
    return "GenericSecret";
  }

}
