/*
 * MD5withRSA with MD5 computed in Java; the 16-byte digest is wrapped in a DER DigestInfo, and the
 * token signs or verifies that encoding with CKM_RSA_PKCS, contributing only the PKCS#1 v1.5
 * padding.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalMd5RsaSignature extends ExternalHashSignature {

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "MD5";

    protected static String SIGNATURE_ALGORITHM_NAME = "MD5withRSA";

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
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS);
    }


    /**
     * Pairs AlgorithmID.md5 with the digest; without this wrapping the token would sign the bare
     * hash, and verifiers expecting a DigestInfo would reject it.
     */
    @Override
    protected byte[] prepareHash(byte[] digestedData)
            throws IAIKPkcs11Exception {
        DigestInfo digestInfo = new DigestInfo(AlgorithmID.md5, digestedData);
        return digestInfo.toByteArray();
    }
}
