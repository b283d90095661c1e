package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the 'RawRSAX931' signature algorithm, i.e. raw RSA
 * signatures using ANSI X9.31 padding.
 * 
 * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature
 */
public class RsaX931Signature extends PKCS11BufferingSignature {

    protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAX931";

    protected String getAlgorithmName() {
        // The name selects the software delegate and is passed to the key handler whenever a key
        // is set.
        return SIGNATURE_ALGORITHM_NAME;
    }

    protected Mechanism getMechanism() {
        return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X9_31);
    }

}
