package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This signature algorithm implements the SHA1/RSA signature algorithm according to ANSI X9.31
 * with a token that does support this algorithm completely internally.
 */
public class InternalSha1RsaX931Signature extends PKCS11Signature {

  /**
   * The algorithm name of this algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAX931";

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMechanism()
   */
  protected Mechanism getMechanism() {
    // The token hashes with SHA-1 and pads per ANSI X9.31, so the signatures differ from those
    // made with SHA1withRSA.
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA1_RSA_X9_31);
  }

}
