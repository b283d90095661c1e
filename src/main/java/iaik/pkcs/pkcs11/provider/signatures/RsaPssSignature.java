package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the 'RawRSAPSS' signature algorithm, i.e. raw RSA
 * signatures using PSS padding.
 * 
 * To pass additional parameters to the PKCS#11 mechanism supply a
 * AlgorithmParameterSpec of type
 * iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec by using
 * Signature.setParameter().
 * 
 * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature
 */
public class RsaPssSignature extends PKCS11BufferingSignature {

    protected static String                   SIGNATURE_ALGORITHM_NAME = "RawRSAPSS";

    /**
     * Mechanism to use. Set by user via parameters.
     */
    protected Mechanism                       mechanism_;

    /**
     * PKCS#11 mechanism parameters specified by caller.
     */
    protected PKCS11SignatureParameterSpec    parametersSpec_;

    /**
     * The name selects the software delegate and is passed to the key handler whenever a key is
     * set.
     */
    protected String getAlgorithmName() {
        return SIGNATURE_ALGORITHM_NAME;
    }

    /**
     * Only PKCS11SignatureParameterSpec is accepted; the spec takes effect at the next
     * getMechanism call, meaning the next PKCS#11 operation init.
     */
    protected void pkcs11SetParameter(AlgorithmParameterSpec params)
                    throws InvalidAlgorithmParameterException {
        if (!(params instanceof PKCS11SignatureParameterSpec)) {
            throw new InvalidAlgorithmParameterException(
                            "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
        }
        parametersSpec_ = (PKCS11SignatureParameterSpec) params;
    }

    protected Mechanism getMechanism() {
        if (mechanism_ == null) {
            // The clone keeps setParameters from altering the shared RSA_PKCS_PSS constant; the
            // copy is kept and reused afterwards.
            mechanism_ = (Mechanism) Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_PSS).clone();
        }
        if (parametersSpec_ != null) {
            // The caller's parameters are reapplied on every call, so the most recent spec wins.
            mechanism_.setParameters(parametersSpec_.getParameters());
        }
        // Defaults fill in only when no parameters are set; once applied they stay until a spec
        // replaces them.
        if (mechanism_.getParameters() == null) {
            // set defaults
            RSAPkcsPssParameters pssParameters = new RSAPkcsPssParameters(
                            Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA_1), 1L, 20L);
            mechanism_.setParameters(pssParameters);
        }

        return mechanism_;
    }

}
