/*
 * SHA1withRSAPSS with SHA-1 computed in Java: the raw digest is passed to the token under
 * CKM_RSA_PKCS_PSS, which performs the PSS encoding. The mechanism is a per-object clone whose
 * parameters come from a PKCS11SignatureParameterSpec when one was set, otherwise from fixed SHA-1
 * defaults.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class ExternalSha1RsaPssSignature extends ExternalHashSignature {


    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";

    protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAPSS";


    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }


    /**
     * Only a PKCS11SignatureParameterSpec is accepted; it is stored and takes effect when
     * getMechanism next runs.
     */
    protected void pkcs11SetParameter(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (params instanceof PKCS11SignatureParameterSpec) {
            parametersSpec_ = (PKCS11SignatureParameterSpec) params;
        } else {
            throw new InvalidAlgorithmParameterException("parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
        }
    }


    protected String getMessageDigestName() {
        return MESSAGE_DIGEST_ALGORITHM_NAME;
    }


    protected Mechanism getMechanism() {
        // Cloned so that parameters set here do not alter the shared object that Mechanism.get
        // returns.
        if (mechanism_ == null) {
            mechanism_ = (Mechanism)Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_PSS).clone();
        }
        // Applied on every call, so a spec set after earlier operations replaces their parameters.
        if (parametersSpec_ != null) {
          mechanism_.setParameters(parametersSpec_.getParameters());
        }
        Object mechanismParams = mechanism_.getParameters();
        // Defaults apply only when neither a spec nor an earlier call has left parameters on the
        // mechanism.
        if (mechanismParams == null) {
            // default: MGF1 with SHA-1, 20 byte salt
            RSAPkcsPssParameters params = new RSAPkcsPssParameters(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA_1), 1L, 20L);
            mechanism_.setParameters(params);
        }
        return mechanism_;
    }


    /**
     * Created on the first getMechanism call and reused for this object's lifetime.
     */
    protected Mechanism mechanism_;


    protected PKCS11SignatureParameterSpec parametersSpec_;


}
