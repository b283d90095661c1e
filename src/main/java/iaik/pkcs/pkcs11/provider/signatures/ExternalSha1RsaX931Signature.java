/*
 * SHA-1 with RSA under ANSI X9.31: SHA-1 is computed in Java, prepareHash appends the two-byte
 * trailer, and the token signs the result with CKM_RSA_X9_31.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

public class ExternalSha1RsaX931Signature extends ExternalHashSignature {


    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";

    protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAX931";


    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }


    protected String getMessageDigestName() {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
    }


    protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X9_31);
    }


    /**
     * Worked size: a 20-byte SHA-1 digest yields 22 bytes, with 0x33 at index 20 and 0xCC at index
     * 21; the digest itself is copied unchanged.
     */
    protected byte[] prepareHash(byte[] digestedData)
            throws IAIKPkcs11Exception {
        int l = digestedData.length;
        byte[] paddedData = new byte[l + 2];
        System.arraycopy(digestedData, 0, paddedData, 0, l);

        // X9.31 trailer for SHA-1
        paddedData[l++] = (byte)0x33;
        paddedData[l++] = (byte)0xCC;
        return paddedData;
    }


}
