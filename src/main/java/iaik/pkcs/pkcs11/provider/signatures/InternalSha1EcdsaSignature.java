package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

/**
 * This PKCS#11 signature algorithm implements the ECDSA signature algorithm with a token
 * that does support this algorithm completely internally.
 */
public class InternalSha1EcdsaSignature extends PKCS11Signature {

  /** 
   * The algorithm name of this algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "ECDSA";

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    // Registered under the plain name ECDSA, while the mechanism below fixes SHA-1 as the hash.
    return SIGNATURE_ALGORITHM_NAME;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMechanism()
   */
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA_SHA1);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11Sign()
   */
  protected byte[] pkcs11Sign() throws SignatureException {
    // PKCS#11 returns: two integers r and s, concatenated together
    // Java wants: DER sequence of r and s
    byte[] randsPKCS = super.pkcs11Sign();
    // Conversion happens after the token signs, so callers of this class only get the DER form.
    byte[] rands = SignatureUtil.RStoASN1(randsPKCS);
    return rands;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11Verify(byte[])
   */
  protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
    // Java provides: DER sequence
    // PKCS#11 wants: two integers r and s concatenated together
    byte[] randsPKCS = SignatureUtil.ASN1toRS(signature, 0);
    // The base class hands the token only the concatenated r and s, never the DER input.
    return super.pkcs11Verify(randsPKCS);
  }
}
