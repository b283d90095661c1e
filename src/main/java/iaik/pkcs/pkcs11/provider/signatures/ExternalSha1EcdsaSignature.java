/*
 * ECDSA with SHA-1 computed in Java: the bare digest goes to the token under CKM_ECDSA, and
 * SignatureUtil converts the signature between the token's form and ASN.1 in both directions.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

public class ExternalSha1EcdsaSignature extends ExternalHashSignature {

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";

    protected static String SIGNATURE_ALGORITHM_NAME = "ECDSA";


    @Override
    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }


    @Override
    protected String getMessageDigestName() {
        return MESSAGE_DIGEST_ALGORITHM_NAME;
    }


    @Override
    protected Mechanism getMechanism() {
        return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA);
    }


    /**
     * Returns the token signature re-encoded by RStoASN1 rather than in the token's own form.
     */
    @Override
    protected byte[] pkcs11Sign() throws SignatureException {
        byte[] sig = super.pkcs11Sign();
        return SignatureUtil.RStoASN1(sig);
    }


    @Override
    protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
        // Converted back with ASN1toRS, passing 0 as the other ECDSA class does, before the token
        // verifies.
        signature = SignatureUtil.ASN1toRS(signature, 0);
        return super.pkcs11Verify(signature);
    }

}
