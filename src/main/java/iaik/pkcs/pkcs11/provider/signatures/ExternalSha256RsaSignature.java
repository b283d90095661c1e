/*
 * SHA256withRSA with SHA-256 computed in Java: the 32-byte digest is wrapped in a DER DigestInfo,
 * and the token signs or verifies it with CKM_RSA_PKCS, which adds only the PKCS#1 v1.5 padding.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalSha256RsaSignature extends ExternalHashSignature {

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-256";

    protected static String SIGNATURE_ALGORITHM_NAME = "SHA256withRSA";


    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }


    protected String getMessageDigestName() {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
    }


    protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS);
    }


    /**
     * Wraps the digest with AlgorithmID.sha256; CKM_RSA_PKCS signs its input as given, so the
     * identifier must be present here.
     */
    protected byte[] prepareHash(byte[] digestedData)
            throws IAIKPkcs11Exception {
        DigestInfo digestInfo = new DigestInfo(AlgorithmID.sha256, digestedData);
        return digestInfo.toByteArray();
    }


}
