/*
 * Binds the RSA X9.31 key-pair mechanism to the shared generator under the name RSA/X9.31; it
 * accepts no algorithm parameters.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

public class RsaX931KeyPairGenerator extends PKCS11KeyPairGenerator {
  
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X9_31_KEY_PAIR_GEN);
  }
  
  protected String getAlgorithmName() {
    return "RSA/X9.31";
  }
}
