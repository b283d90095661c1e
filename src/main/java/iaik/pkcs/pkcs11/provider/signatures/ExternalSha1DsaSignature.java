/*
 * DSA with SHA-1 computed in Java: the 20-byte digest goes unchanged to the token under CKM_DSA,
 * and the signature is converted by SignatureUtil between the token's form and ASN.1, as in
 * DsaSignature.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

public class ExternalSha1DsaSignature extends ExternalHashSignature {

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";

    protected static String SIGNATURE_ALGORITHM_NAME = "DSA";


    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }


    protected String getMessageDigestName() {
        return MESSAGE_DIGEST_ALGORITHM_NAME;
    }


    protected Mechanism getMechanism() {
        return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DSA);
    }


    /**
     * The token result is re-encoded with RStoASN1 before it reaches the caller.
     */
    protected byte[] pkcs11Sign() throws SignatureException {
        byte[] sig = super.pkcs11Sign();
        return SignatureUtil.RStoASN1(sig);
    }


    protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
        // Decodes the caller's ASN.1 signature with ASN1toRS and 20 before the token checks it
        // against the digest.
        signature = SignatureUtil.ASN1toRS(signature, 20);
        return super.pkcs11Verify(signature);
    }

}
