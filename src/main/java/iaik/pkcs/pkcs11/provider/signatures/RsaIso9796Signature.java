package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the 'RawRSAIso9796' signature algorithm, i.e. raw RSA
 * signatures using ISO 9796 padding.
 * 
 * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature
 */
public class RsaIso9796Signature extends PKCS11BufferingSignature {

    protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAIso9796";

    /**
     * The name selects the software delegate and is passed to the key handler whenever a key is
     * set.
     */
    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }

    protected Mechanism getMechanism() {
        return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796);
    }

}
