/*
 * Raw DSA over data buffered by the parent class: the token signs with CKM_DSA, and the signature
 * is converted between the token's output form and an ASN.1 encoding by SignatureUtil.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

public class DsaSignature extends PKCS11BufferingSignature {

    protected static String SIGNATURE_ALGORITHM_NAME = "RawDSA";


    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }


    protected Mechanism getMechanism() {
        return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DSA);
    }


    /**
     * Passes the token's signature through SignatureUtil.RStoASN1 before returning it to the
     * caller.
     */
    protected byte[] pkcs11Sign() throws SignatureException {
        byte[] sig = super.pkcs11Sign();
        return SignatureUtil.RStoASN1(sig);
    }


    protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
        // Reverses that encoding before the token checks the signature; DSA passes 20 to ASN1toRS,
        // where the ECDSA classes pass 0.
        signature = SignatureUtil.ASN1toRS(signature, 20);
        return super.pkcs11Verify(signature);
    }

}
