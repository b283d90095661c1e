package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs7.DigestInfo;

/**
 * This signature algorithm implements the SHA-384/RSA signature algorithm with a token that does not support
 * this algorithm, e.g. an PKCS#11 token supporting a PKCS#1 ver. 1.5 implementation.
 */
public class ExternalSha384RsaSignature extends ExternalHashSignature {

  /**
   * The message digest used to create the hash sent to the token.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-384";

  /**
   * The algorithm name of this algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA384withRSA";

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
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMessageDigestName()
   */
  protected String getMessageDigestName() {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Plain RSA PKCS#1 v1.5 mechanism: the token pads and signs the bytes it is given but hashes
    // nothing, so the hash is computed outside the token.
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS);
  }

  protected byte[] prepareHash(byte[] hash) throws IAIKPkcs11Exception {
    // Wraps the external 48-byte SHA-384 hash in a DER DigestInfo with the SHA-384 algorithm ID,
    // which RSA_PKCS leaves to the caller.
    DigestInfo digestInfo = new DigestInfo(AlgorithmID.sha384, hash);

    return digestInfo.toByteArray();
  }
}
