package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This signature algorithm implements the SHA1/RSA/PSS signature algorithm with a token that does support
 * this algorithm completely internally.
 */
public class InternalSha1RsaPssSignature extends PKCS11Signature {

  /**
   * The algorithm name of this algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAPSS";

  /**
   * The PKCS#11 mechanism used for this signature.
   */
  protected Mechanism mechanism_;

  /**
   * The currently set parameters.
   */
  protected PKCS11SignatureParameterSpec parametersSpec_;


  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#pkcs11SetParameter(java.security.spec.AlgorithmParameterSpec)
   */
  protected void pkcs11SetParameter(AlgorithmParameterSpec parameters) throws InvalidAlgorithmParameterException {
    // Any other spec type is rejected, and the parameters set earlier stay in place.
    if (!(parameters instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    }
    parametersSpec_ = (PKCS11SignatureParameterSpec) parameters;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Works on its own clone rather than on the shared constant, because parameters are set on it
    // below.
    if (mechanism_ == null) {
      mechanism_ = (Mechanism) Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA1_RSA_PKCS_PSS).clone();
    }

    // A set spec is reapplied on every call, so it replaces defaults installed by an earlier call.
    if (parametersSpec_ != null) {
      mechanism_.setParameters(parametersSpec_.getParameters());
    }

    // Defaults apply only when neither a spec nor an earlier call supplied parameters. The salt of
    // 20 bytes is 160 bits / 8, the SHA-1 digest size.
    if (mechanism_.getParameters() == null) {
      // set the paramters to the corresponding mechanism, if none is set yet
      RSAPkcsPssParameters pssParameters;
      /*
       * Use the same digest algorithm for the MGF as for the hash (MGF1 with SHA-1),
       * salt length 20 bytes.
       */
      pssParameters = new RSAPkcsPssParameters(Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA_1), 1L, 20L);
      mechanism_.setParameters(pssParameters);
    }

    return mechanism_;
  }
}
