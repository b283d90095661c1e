package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the 'RawRSA' signature algorithm, i.e. raw RSA
 * signatures using PKCS#1 v1.5 padding.
 * 
 * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature
 */
public class RsaPkcs1Signature extends PKCS11BufferingSignature {

    protected static String SIGNATURE_ALGORITHM_NAME = "RawRSA";

    /**
     * The algorithm name is used both to fetch the software delegate and by the global key
     * handler.
     */
    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }

    protected Mechanism getMechanism() {
        return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS);
    }

}
