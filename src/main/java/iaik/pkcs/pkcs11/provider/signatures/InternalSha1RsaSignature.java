package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This signature algorithm implements the SHA1/RSA signature algorithm with a token that does support
 * this algorithm completely internally.
 */
public class InternalSha1RsaSignature extends PKCS11Signature {

  /** 
   * The algorithm name of this algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMechanism()
   */
  protected Mechanism getMechanism() {
    // The token hashes and pads in one mechanism, so unlike the External classes, no digest or
    // DigestInfo is built here.
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA1_RSA_PKCS);
  }

}
