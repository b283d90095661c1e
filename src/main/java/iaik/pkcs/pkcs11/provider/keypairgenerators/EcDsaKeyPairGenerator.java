/*
 * Binds the ECDSA key-pair mechanism to the shared generator; it accepts no algorithm parameters,
 * so the templates pass through unchanged.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

public class EcDsaKeyPairGenerator extends PKCS11KeyPairGenerator {
  
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA_KEY_PAIR_GEN);
  }
  
  protected String getAlgorithmName() {
    return "ECDSA";
  }
}
