/*
 * RIPEMD160withRSA with the hash computed in Java: the RipeMd160 digest from the delegate provider
 * is wrapped in a DER DigestInfo, and the token applies CKM_RSA_PKCS, that is PKCS#1 v1.5 padding
 * plus the RSA operation.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalRipeMd160RsaSignature extends ExternalHashSignature {

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "RipeMd160";

    protected static String SIGNATURE_ALGORITHM_NAME = "RIPEMD160withRSA";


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
     * Builds the DigestInfo from AlgorithmID.ripeMd160 and the 20-byte digest; this encoding, not
     * the bare hash, is what the token signs.
     */
    @Override
    protected byte[] prepareHash(byte[] digestedData)
            throws IAIKPkcs11Exception {
        DigestInfo digestInfo = new DigestInfo(AlgorithmID.ripeMd160, digestedData);
        return digestInfo.toByteArray();
    }


}
