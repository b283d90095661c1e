package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the 'RawRSAX509' signature algorithm, i.e. raw RSA
 * signatures using X.509 no padding.
 * 
 * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature
 */
public class RsaSignature extends PKCS11BufferingSignature {

    protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAX509";

    protected String getAlgorithmName() {
        // The algorithm name is used both to fetch the software delegate and by the global key
        // handler.
        return SIGNATURE_ALGORITHM_NAME;
    }

    protected Mechanism getMechanism() {
        return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509);
    }

}
